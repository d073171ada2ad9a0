/*
 * Hosts the intro pages in a ViewPager and leaves for Main when the user skips or presses back,
 * first recording that the intro was shown. The page fragments call skipIntro by casting their
 * host activity to Intro.
 */
package com.dalromex.fonup.registration.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dalromex.fonup.Main;
import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.settings.SettingsEditor;

public class Intro extends FragmentActivity {

	private static final int NUMBER_OF_PAGES = 3;

	private IntroPagerAdapter mIntroPagerAdapter;
	private ViewPager mViewPager;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.intro_main);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mIntroPagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mIntroPagerAdapter);
	}

	@Override
	public void onBackPressed() {
		// Back never moves between pages; it always runs skipIntro, which finishes this activity.
		skipIntro();
	}

	/**
	 * Skip intro at any point, go to Main
	 */
	public void skipIntro() {
		// The flag is written before Main starts. finish() then removes Intro, so back from Main
		// does not return here.
		setIntroShowed();
		startActivity(new Intent(this, Main.class));
		finish();
	}

	/**
	 * Set that user has finished the intro for future use
	 */
	private void setIntroShowed() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("was_intro").setValue(true);
		editor.commit();
	}

	/**
	 * Handler for page adapter
	 * 
	 */
	private class IntroPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Only FreeCallFragment is paged, so getCount returns 1 and position 0 is the only valid
		 * index. The single instance is created with the adapter, and getItem returns that same
		 * instance each time.
		 */
		Fragment[] pages = new Fragment[] { new FreeCallFragment() };

		public IntroPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public Fragment getItem(int position) {
			return pages[position];
		}

		public int getCount() {
			return pages.length;
		}
	}
}
