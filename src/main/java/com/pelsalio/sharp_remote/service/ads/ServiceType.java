package com.pelsalio.sharp_remote.service.ads;

/**
 * The factory returns an AdmobService for every value listed here.
 */
public enum ServiceType {
    ADMOB;
}
