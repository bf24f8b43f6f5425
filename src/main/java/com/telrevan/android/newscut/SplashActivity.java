/*
 * Plays an animated logo at launch, then either goes straight to the news screen for a returning
 * user or shows a swipeable onboarding pager. The pager and a radio group stay in step in both
 * directions: checking a radio moves the pager, and a page change checks the matching radio.
 * currentIndex holds the last selected page so that a radio check does not move the pager to the
 * page already shown. The adapter builds four pages; the last one requires a consent checkbox
 * before it opens the accounts screen. A returning user is detected after the animation ends, by
 * looking for a stored email under the key uemail.
 */
package com.telrevan.android.newscut;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    private ViewPager mPager;
    /**
     * Holds the onboarding pager; it becomes visible only when no stored email is found.
     */
    private ViewGroup mPagerWrapper;
    /**
     * Set by onPageSelected; the radio listener compares against it, so when onPageSelected checks
     * a radio itself, that check does not call setCurrentItem again.
     */
    private int currentIndex = 0;
    private RadioGroup mRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        mPager = findViewById(R.id.viewPager);

        SplashPagerAdapter adapter = new SplashPagerAdapter();
        mPagerWrapper = findViewById(R.id.wrapper);
        mPager.setAdapter(adapter);
        mRadioGroup = findViewById(R.id.radiogroup0);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Each radio id maps to a fixed page index from 0 to 4. The guard stops the echo
                // when the check came from a page change rather than a tap.
                switch (checkedId) {
                    case R.id.radio0:
                        if (currentIndex != 0)
                            mPager.setCurrentItem(0);
                        break;
                    case R.id.radio1:
                        if (currentIndex != 1)
                            mPager.setCurrentItem(1);
                        break;
                    case R.id.radio2:
                        if (currentIndex != 2)
                            mPager.setCurrentItem(2);
                        break;
                    case R.id.radio3:
                        if (currentIndex != 3)
                            mPager.setCurrentItem(3);
                        break;
                    case R.id.radio4:
                        if (currentIndex != 4)
                            mPager.setCurrentItem(4);
                        break;
                }
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                // Any position without its own case, including 0, checks the first radio.
                switch (position) {
                    default:
                        mRadioGroup.check(R.id.radio0);
                        break;
                    case 1:
                        mRadioGroup.check(R.id.radio1);
                        break;
                    case 2:
                        mRadioGroup.check(R.id.radio2);
                        break;
                    case 3:
                        mRadioGroup.check(R.id.radio3);
                        break;
                    case 4:
                        mRadioGroup.check(R.id.radio4);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        final ImageView mImageView = findViewById(R.id.app_logo);
        final View logoWrapper = findViewById(R.id.logo_wrapper);


        // Scales the logo from half size to one and a half times its size over 2000 ms, with no
        // repeat.
        ObjectAnimator scaleAnimatorX = ObjectAnimator.ofFloat(mImageView, "scaleX", 0.5f, 1.5f);
        scaleAnimatorX.setRepeatMode(ValueAnimator.RESTART);
        scaleAnimatorX.setRepeatCount(0);
        scaleAnimatorX.setDuration(2000);

        ObjectAnimator scaleAnimatorY = ObjectAnimator.ofFloat(mImageView, "scaleY", 0.5f, 1.5f);
        scaleAnimatorY.setRepeatMode(ValueAnimator.RESTART);
        scaleAnimatorY.setRepeatCount(0);
        scaleAnimatorY.setDuration(2000);

        // Rotates 0 to 270 degrees in 1000 ms, then repeats once in reverse back to 0. It
        // therefore also lasts 2000 ms and ends with the logo upright, in step with the scale
        // animations.
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(mImageView, "rotation", 0f, 270f);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(1);
        rotateAnimator.setRepeatMode(ValueAnimator.REVERSE);
        rotateAnimator.setDuration(1000);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(rotateAnimator, scaleAnimatorX, scaleAnimatorY);
        set.start();
        // The routing decision waits until the whole set ends, about 2000 ms after start.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Any stored email counts as a returning user; only a missing key, which gives the
                // null default, shows onboarding.
                String email = preferences.getString("uemail", null);
                if (email != null) {
                    Intent intent = new Intent(SplashActivity.this, NewsActivity.class);
                    startActivityForResult(intent, 0);
                    // The splash finishes right after starting the news screen, so it does not
                    // stay on the back stack.
                    finish();
                } else {
                    // The logo area is removed and the pager is shown in its place.
                    mPagerWrapper.setVisibility(View.VISIBLE);
                    logoWrapper.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });


    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Builds each page on demand from one layout, sets its text and image by position, and adds
     * the page to the pager itself.
     */
    class SplashPagerAdapter extends PagerAdapter {


        @Override
        public Object instantiateItem(final View container, int position) {
            // Inflated without a parent and added to the pager explicitly below. The same view is
            // returned as the page key, which is why isViewFromObject compares by identity.
            View item_view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.spalsh_pager_view, null, false);
            Log.v(TAG, "Get View at " + position);
            Button mSkip = item_view.findViewById(R.id.skip);

            mSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Skip moves forward one page; the last page hides this button, so it never
                    // tries to go past the end.
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            });
            ImageView mImage = item_view.findViewById(R.id.image);
            TextView mTitle = item_view.findViewById(R.id.title);
            TextView mDesc = item_view.findViewById(R.id.desc);
            switch (position) {

                case 0:
                    mDesc.setText("when they are being released...");
                    mImage.setImageDrawable(getResources().getDrawable(R.drawable.img0));
                    break;
                case 1:
                    mDesc.setText("when they are being captured");
                    mImage.setImageDrawable(getResources().getDrawable(R.drawable.img1));
                    break;
                case 2:
                    mDesc.setText("when they are being recorded..");
                    mImage.setImageDrawable(getResources().getDrawable(R.drawable.img2));
                    break;
                case 3:

                    // The last page replaces the description and skip button with a finish layout
                    // that holds a consent checkbox.
                    final View mDescWrapper = item_view.findViewById(R.id.desc_wrapper);
                    final View mFinishWrapper = item_view.findViewById(R.id.finish_layout);
                    mDescWrapper.setVisibility(View.GONE);
                    mSkip.setVisibility(View.GONE);
                    mFinishWrapper.setVisibility(View.VISIBLE);
                    final CheckBox mCheckbox = item_view.findViewById(R.id.agree);

                    item_view.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without the box checked, finishing only shows a Snackbar. With it
                            // checked, the accounts screen opens and the splash closes.
                            if (!mCheckbox.isChecked()) {
                                Snackbar.make(mFinishWrapper,"\u26A0\uFE0F You have to accept with our content digression.",Snackbar.LENGTH_LONG).show();
                            } else {
                                Intent finish = new Intent(SplashActivity.this, AccountsActivity.class);
                                startActivity(finish);
                                finish();
                            }
                        }
                    });


                    break;
            }
            ((ViewPager) container).addView(item_view);
            return item_view;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            // Four pages, at positions 0 to 3; position 3 is the consent page.
            return 4;
        }
    }
}
