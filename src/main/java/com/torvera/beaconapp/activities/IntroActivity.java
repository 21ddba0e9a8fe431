/*
 * Acts as the launch screen. It makes sure an FCM token is stored and records today's date as a
 * folder name on the shared Singleton. If the "login_state" preference is true it jumps straight
 * to HomeActivity; otherwise it shows a three-page intro pager with sign-up and login buttons. In
 * the intro, addBottomDots redraws the page dots and the header and footer texts each time a page
 * is selected, and once for page 0 at setup. The token fetch runs asynchronously and writes its
 * result back to the same preferences under "registration_id".
 */
package com.torvera.beaconapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.adapters.IntroViewPagerAdapter;
import com.torvera.beaconapp.sdk.utils.LogUtil;
import com.torvera.beaconapp.sdk.utils.Singleton;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IntroActivity extends AppCompatActivity {
    private ViewPager mIntroViewPager;
    private LinearLayout mLlDots;
    private TextView mTxtFooterDesc;
    private TextView mTxtHeaderDesc;
    private MaterialButton mBtnSignUp;
    private MaterialButton mBtnLogin;
    private int[] mLayouts;
    private FirebaseAnalytics mFirebaseAnalytics = null;
    private SharedPreferences mSharedPrefs;
    private Singleton mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        //Instantiate sharedPrefs
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        /**
         * Get FCM Token
         */
        String mRegId = mSharedPrefs.getString("registration_id", "");
        // A token is fetched only when none is stored, so once a fetch succeeds, later launches
        // skip this request.
        if (mRegId.isEmpty()) {
            getFirebaseRegistrationId();
        }

        mSingleton = Singleton.getInstance();

        // The pattern gives a two-digit day, a two-digit month and a four-digit year, using the
        // device's default locale and time zone.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        // This is set on the shared Singleton on every launch, before the login check, so the
        // value exists on both branches.
        mSingleton.mSubFolder = mSimpleDateFormat.format(new Date());

        // if not logged in show intro
        if (mSharedPrefs.getBoolean("login_state", false)) {
            // When logged in, the views are never initialized, so the pager and dots code below
            // does not run on this path.
            Intent homeIntent = new Intent(this, HomeActivity.class);
            // CLEAR_TASK combined with NEW_TASK starts HomeActivity in a cleared task, which
            // removes this activity from the back stack.
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        } else {
            initViews();
            initViewPagerAdapter();
        }
    }

    /**
     * Init Views
     */
    private void initViews() {
        mIntroViewPager = findViewById(R.id.vp_intro_screens);
        mLlDots = findViewById(R.id.ll_dots);
        mTxtFooterDesc = findViewById(R.id.tv_footer);
        mTxtHeaderDesc = findViewById(R.id.tv_header);
        mBtnSignUp = findViewById(R.id.btn_sign_up);
        mBtnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mSignUpIntent = new Intent(IntroActivity.this, SignUpActivity.class);
                startActivity(mSignUpIntent);
            }
        });

        mBtnLogin = findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mLoginIntent = new Intent(IntroActivity.this, LoginActivity.class);
                startActivity(mLoginIntent);
            }
        });
    }

    /**
     * Init ViewPager Adapter
     */
    private void initViewPagerAdapter() {
        // layouts of all welcome sliders
        mLayouts = new int[]{
                R.layout.fragment_intro_view_pager_01,
                R.layout.fragment_intro_view_pager_02,
                R.layout.fragment_intro_view_pager_03};
        IntroViewPagerAdapter mIntroViewPagerAdapter = new IntroViewPagerAdapter(this, mLayouts);
        mIntroViewPager.setAdapter(mIntroViewPagerAdapter);
        // The page listener is added only after this call, so the dots and texts for page 0 are
        // drawn directly here.
        addBottomDots(0);
        mIntroViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                                    @Override
                                                    public void onPageScrolled(int i, float v, int i1) {

                                                    }

                                                    @Override
                                                    public void onPageSelected(int i) {
                                                        // Each page selection rebuilds the dots and swaps
                                                        // the texts for that index.
                                                        addBottomDots(i);
                                                    }

                                                    @Override
                                                    public void onPageScrollStateChanged(int i) {

                                                    }
                                                }
        );
    }

    /**
     * Add Dots
     *
     * @param currentPage Current Page
     */
    private void addBottomDots(int currentPage) {
        // There is one dot per layout, and all are rebuilt from scratch on every call. currentPage
        // must be below mLayouts.length, or indexing dots[currentPage] throws
        // ArrayIndexOutOfBoundsException.
        TextView[] dots = new TextView[mLayouts.length];
        int mDotActiveColor = ResourcesCompat.getColor(getResources(), R.color.intro_dot_active, null);
        int mDotInactiveColor = ResourcesCompat.getColor(getResources(), R.color.intro_dot_inactive, null);
        // Removing the old dots first keeps the row at exactly mLayouts.length dots across
        // repeated calls.
        mLlDots.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            // setTextSize with a single argument uses scaled-pixel units, so this sets 50sp.
            dots[i].setTextSize(50);
            dots[i].setTextColor(mDotInactiveColor);
            mLlDots.addView(dots[i]);
        }
        // active dot
        if (dots.length > 0)
            dots[currentPage].setTextColor(mDotActiveColor);

        // Page 0 shows only the footer, page 1 shows both texts and page 2 shows neither. Any
        // other index leaves the previous visibility and text unchanged.
        if (currentPage == 0) {
            mTxtHeaderDesc.setVisibility(View.GONE);
            mTxtFooterDesc.setVisibility(View.VISIBLE);
            mTxtFooterDesc.setText("Encourages Safer Driving");
            // getDimension already returns pixels, so COMPLEX_UNIT_PX applies the dimen resource
            // without scaling it a second time.
            mTxtFooterDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tv_22_sp));
        } else if (currentPage == 1) {
            mTxtHeaderDesc.setVisibility(View.VISIBLE);
            mTxtFooterDesc.setVisibility(View.VISIBLE);
            mTxtHeaderDesc.setText("Drive Smart With");
            mTxtFooterDesc.setText("Phone Mode");
            mTxtFooterDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tv_18_sp));
        } else if (currentPage == 2) {
            mTxtHeaderDesc.setVisibility(View.GONE);
            mTxtFooterDesc.setVisibility(View.GONE);
        }
    }

    private void getFirebaseRegistrationId() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure nothing is saved, so "registration_id" stays empty and the fetch is
                // retried the next time this screen is created.
                if (!task.isSuccessful()) {
                    LogUtil.writeToTxtFile("FCM, Fetching FCM registration token failed.");
                    return;
                }
                // Get new FCM registration token
                String mToken = task.getResult();
                LogUtil.writeToTxtFile("FCM, FCM token updated.");
                // Saving the token here is what makes the empty check in onCreate skip the fetch
                // next time.
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putString("registration_id", mToken);
                editor.apply();            }
        });
    }
}
