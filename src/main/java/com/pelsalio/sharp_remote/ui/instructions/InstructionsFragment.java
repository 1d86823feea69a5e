/*
 * Shows a seven-slide connection guide in a ViewPager, with a row of dot indicators and previous
 * and next controls. onAttach stores the context and the Orchestrator, which the dots and the
 * adapter use later. onCreateView sets the slide list, draws the dots for page 0, and attaches the
 * adapter and the page-change listener. Each page change redraws the dots and dims the controls at
 * the first or last slide. On the last slide, a text logs a finish event and navigates to the
 * connect screen.
 */
package com.pelsalio.sharp_remote.ui.instructions;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.common.EventsHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

public class InstructionsFragment extends Fragment {
    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    /**
     * Slide layouts in order; the array length sets the page count, the dot count and which page
     * is last.
     */
    private int mLayouts[];
    private Button btnPrevious, btnNext;
    private ImageView imgLeftArrow, imgRightArrow;
    private Context mContext;
    private Orchestrator orchestrator;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
        // A host that does not implement Orchestrator makes this cast throw ClassCastException.
        orchestrator = (Orchestrator) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_instructions, container, false);

        viewPager = root.findViewById(R.id.view_pager);
        dotsLayout = root.findViewById(R.id.layoutDots);
        btnPrevious = root.findViewById(R.id.btn_previous);
        btnNext = root.findViewById(R.id.btn_next);
        imgRightArrow = root.findViewById(R.id.img_RightScroll_instructions);
        imgLeftArrow = root.findViewById(R.id.img_LeftScroll_instructions);

        // layouts of all welcome sliders
        mLayouts = new int[]{
                R.layout.slide_connect_step_01,
                R.layout.slide_connect_step_02,
                R.layout.slide_connect_step_03,
                R.layout.slide_connect_step_04,
                R.layout.slide_connect_step_05,
                R.layout.slide_connect_step_06,
                R.layout.slide_connect_step_07
        };

        // adding bottom dots
        addBottomDots(0);

        // The adapter reads mLayouts, so the array must be filled before this point.
        myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        // The guide opens on slide 0, so the previous controls start dimmed.
        btnPrevious.setAlpha(0.5f);
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One slide back; on slide 0 this gives -1, which is clamped to 0.
                int current = getItem(-1);
                if (current < 0) {
                    viewPager.setCurrentItem(0);
                } else {
                    // move to previous screen
                    viewPager.setCurrentItem(current);
                }
            }
        });
        imgLeftArrow.setAlpha(0.3f);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stay on the last page
                int current = getItem(+1);
                // Example: on slide 6, the last, current is 7, which is not below 7, so the pager
                // stays put.
                if (current < mLayouts.length) {
                    // move to next screen
                    viewPager.setCurrentItem(current);
                }
            }
        });
        return root;
    }

    //  viewpager change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        // Redraws the dots. The next controls get alpha 0.3 on the last slide, the previous
        // controls get 0.3 on the first slide, and both get 1.0 otherwise.
        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);

            // dimming the next controls on the last page
            if (position == mLayouts.length - 1) {
                btnNext.setAlpha(0.3f);
                imgRightArrow.setAlpha(0.3f);

            } else {
                // still pages are left
                btnNext.setAlpha(1.0f);
                imgRightArrow.setAlpha(1.0f);
            }

            if (position == 0) {
                btnPrevious.setAlpha(0.3f);
                imgLeftArrow.setAlpha(0.3f);
            } else {
                btnPrevious.setAlpha(1.0f);
                imgLeftArrow.setAlpha(1.0f);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    //  adding bottom dots
    private void addBottomDots(int currentPage) {
        // Rebuilds every dot on each call. All dots first get the inactive color chosen by the
        // current page, then the current dot gets that page's active color, so both color arrays
        // need at least one entry per slide.
        dots = new TextView[mLayouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(mContext);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        // The length check keeps an empty slide list from indexing a dot that does not exist.
        if (dots.length > 0) dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    /**
     * Offset from the current slide with no bounds check; the button handlers clamp the result.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    //  view pager adapter
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        public MyViewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflates this position's slide into the pager and returns the view itself as the
            // page key, which isViewFromObject compares by identity.
            layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(mLayouts[position], container, false);
            container.addView(view);

            // Only the last slide wires this text. It logs read_atv_event with the name finish
            // guide when an analytics instance exists, then navigates to the connect screen.
            if (position == mLayouts.length - 1) {
                TextView textView = view.findViewById(R.id.connect_device_from_guide_text);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String eventName = "finish guide";
                        String eventValue = "true";
                        FirebaseAnalytics mFirebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
                        if (mFirebaseAnalytics != null) {
                            Bundle params = new Bundle();
                            EventsHelper.saveLogEvent(mFirebaseAnalytics, params, "read_atv_event", eventName, eventValue);
                        }

                        orchestrator.getNavigation().navigate(R.id.nav_connect);
                    }
                });
            }

            return view;
        }

        @Override
        public int getCount() {
            return mLayouts.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the page view returned by instantiateItem, so removing it drops the page
            // from the pager.
            View view = (View) object;
            container.removeView(view);
        }
    }

}
