/*
 * Stand-in for the Android TV remote support library's DeviceInfo: the name and tcp:// URI of one
 * TV that speaks the remote protocol described in core/Device.java. The app subclasses it.
 * Two DeviceInfos are equal when their names and URIs are equal.
 */
package com.google.android.tv.support.remote.discovery;

import android.net.Uri;

import java.util.Objects;

public class DeviceInfo {

    private CharSequence name;
    private Uri uri;

    public DeviceInfo() {
    }

    DeviceInfo(CharSequence name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    public CharSequence getName() {
        return name;
    }

    /** tcp://host:port of the TV's remote service. */
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo other = (DeviceInfo) o;
        return Objects.equals(text(getName()), text(other.getName()))
                && Objects.equals(safeUri(), other.safeUri());
    }

    @Override
    public int hashCode() {
        return Objects.hash(text(getName()), safeUri());
    }

    @Override
    public String toString() {
        return "DeviceInfo{" + getName() + ", " + safeUri() + "}";
    }

    private static String text(CharSequence s) {
        return s == null ? null : s.toString();
    }

    /** A subclass's getUri() may throw when its host is unknown; such an info has no URI. */
    private Uri safeUri() {
        try {
            return getUri();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
