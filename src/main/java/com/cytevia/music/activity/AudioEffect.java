/*
 * Hosts the audio effect screen: an equalizer page and a megabass page in a ViewPager, with text
 * tabs above them whose color marks the current one. A tab click highlights that tab and moves the
 * pager to its page, and page changes go to an EffectPageChangeListener that holds this activity.
 * onCreate finds the views and hands the activity to EffectStateLoader with an
 * EffectStateCallback. It then sizes the cover image to half the screen width, builds the pager
 * and finally marks the equalizer tab as selected. selectedTab is the shared state that lets
 * selectTab dim the previous tab before lighting the new one.
 */
package com.cytevia.music.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.adapter.PagesAdapter;
import com.cytevia.music.fragment.effect.EqualizerFragment;
import com.cytevia.music.fragment.effect.MegabassFragment;
import com.cytevia.music.util.DisplayUtil;
import com.cytevia.music.util.EffectStateLoader;

import java.util.ArrayList;

public class AudioEffect extends BaseActivity implements View.OnClickListener {

    private TextView backButton;
    private TextView equalizerTab;
    private TextView megabassTab;
    private TextView environmentTab;

    ImageView coverView;
    int coverWidth;
    LinearLayout.LayoutParams coverLayoutParams;

    /**
     * Tab currently drawn in the highlight color; null until the end of onCreate.
     */
    private EffectTab selectedTab;
    private ArrayList pages;
    private ViewPager viewPager;

    private DisplayUtil displayUtil;

    /**
     * Dims the previously selected tab to white_1, then lights the given tab in white_2 and
     * records it, so the next call knows which tab to dim. selectedTab must be non-null on entry,
     * since switching on a null enum throws a NullPointerException.
     */
    void selectTab(EffectTab tab) {
        resetTabColor(selectedTab);
        switch (tab) {
            case EQUALIZER_ID:
                selectedTab = EffectTab.EQUALIZER_ID;
                equalizerTab.setTextColor(getResources().getColor(R.color.white_2));
                break;
            case MEGABASS_ID:
                selectedTab = EffectTab.MEGABASS_ID;
                megabassTab.setTextColor(getResources().getColor(R.color.white_2));
                break;
            case ENVIRONMENT_ID:
                selectedTab = EffectTab.ENVIRONMENT_ID;
                environmentTab.setTextColor(getResources().getColor(R.color.white_2));
                break;
            default:
                break;
        }
    }

    private void resetTabColor(EffectTab tab) {
        switch (tab) {
            case EQUALIZER_ID:
                equalizerTab.setTextColor(getResources().getColor(R.color.white_1));
                break;
            case MEGABASS_ID:
                megabassTab.setTextColor(getResources().getColor(R.color.white_1));
                break;
            case ENVIRONMENT_ID:
                environmentTab.setTextColor(getResources().getColor(R.color.white_1));
                break;
            default:
                break;
        }
    }

    private void initViews() {
        // The title view doubles as the back button: onClick finishes the activity when it is
        // tapped, and its label comes from the back string.
        backButton = (TextView) findViewById(R.id.title_view);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        equalizerTab = (TextView) findViewById(R.id.equalizer_tab);
        megabassTab = (TextView) findViewById(R.id.megabass_tab);
        coverView = (ImageView) findViewById(R.id.cover_view);

        backButton.setOnClickListener(this);
        equalizerTab.setOnClickListener(this);
        megabassTab.setOnClickListener(this);
        backButton.setText(getResources().getString(R.string.back));
    }

    private void initCoverSize() {
        // Half the screen width; for example, a 1080 px screen gives a 540 px wide cover. The cast
        // on the next line requires the cover view to sit inside a LinearLayout.
        coverWidth = displayUtil.getScreenWidth() / 2;
        coverLayoutParams = (LinearLayout.LayoutParams) coverView.getLayoutParams();
        coverLayoutParams.width = coverWidth;
        coverView.setLayoutParams(coverLayoutParams);
    }

    private void initViewPager() {
        pages = new ArrayList();
        EqualizerFragment equalizerPage = new EqualizerFragment();
        MegabassFragment megabassPage = new MegabassFragment();
        // Insertion order fixes the page indexes, equalizer 0 and megabass 1, which onClick relies
        // on when it calls setCurrentItem.
        pages.add(equalizerPage);
        pages.add(megabassPage);

        // The adapter serves the fragments from this list in order, through the support fragment
        // manager.
        viewPager.setAdapter(new PagesAdapter(getSupportFragmentManager(), pages));
        viewPager.addOnPageChangeListener(new EffectPageChangeListener(this));
        viewPager.setCurrentItem(0, true);
    }

    private void loadEffectState() {
        EffectStateLoader.load(this, new EffectStateCallback(this));
    }


    @Override
    public void onClick(View v) {
        // The back view closes the screen. Each tab updates the tab colors and then switches the
        // pager to the page at that tab's index.
        switch (v.getId()) {
            case R.id.title_view:
                finish();
                break;
            case R.id.equalizer_tab:
                selectTab(EffectTab.EQUALIZER_ID);
                selectedTab = EffectTab.EQUALIZER_ID;
                viewPager.setCurrentItem(0);
                break;
            case R.id.megabass_tab:
                selectTab(EffectTab.MEGABASS_ID);
                selectedTab = EffectTab.MEGABASS_ID;
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_effect);

        displayUtil = new DisplayUtil(this);

        initViews();
        loadEffectState();
        // Runs after initViews and after displayUtil is created, since it reads coverView and the
        // screen width.
        initCoverSize();
        initViewPager();

        // Set after the pager is built, matching page 0, which initViewPager shows first.
        selectedTab = EffectTab.EQUALIZER_ID;
    }
}
