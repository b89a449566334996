/*
 * Picks Korean in the settings' language dialog, then checks that the settings title, a settings
 * row, the passcode prompt and all four bottom-bar tab images change. A second Host.start under an
 * English locale must read the stored language and show the settings title in Korean again.
 */
package com.velbevan.mcalendarglb;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;

import static org.junit.Assert.*;

/**
 * Native graphics gives the tab bitmaps real pixels, so sameAs can tell the English images from
 * the Korean ones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanguageTest {

	/**
	 * getCurrent resolves a state-list drawable to the frame on show; a tab whose drawable is not
	 * a bitmap fails the cast.
	 */
	static Bitmap tabImage(MainActivity main, String tag) {
		ImageButton tab = (ImageButton) main.findViewById(R.id.bottomBar).findViewWithTag(tag);
		return ((BitmapDrawable) tab.getDrawable().getCurrent()).getBitmap();
	}

	/**
	 * The title is the third child of the title bar.
	 */
	static String title(android.app.Activity a) {
		return ((TextView) ((android.view.ViewGroup) a.findViewById(R.id.titleBarHome)).getChildAt(2)).getText().toString();
	}

	@Test
	public void chosenLanguageSwitchesTextsAndSurvivesRestart() {
		MainActivity main = Host.start().get();
		SettingActivity s = SettingActivityTest.openSettings(main);
		String[] tabs = { "home", "ptest", "talk", "setting" };
		// The tab images are kept before the switch so each can be compared with its Korean image
		// afterwards.
		Bitmap[] englishTabs = new Bitmap[tabs.length];
		for (int i = 0; i < tabs.length; i++)
			englishTabs[i] = tabImage(main, tabs[i]);

		// Row 9 of the settings list opens the language dialog.
		Dialog d = SettingActivityTest.clickRow(s, 9);
		ListView langs = (ListView) d.findViewById(R.id.listLangs);
		assertEquals("English", langs.getAdapter().getItem(0));
		assertEquals("Korean", langs.getAdapter().getItem(1));
		// Position 1 is Korean, as the item check above shows; the wait runs the work the click
		// posts.
		langs.performItemClick(null, 1, 1);
		Host.wait(0);

		assertEquals("설정", title(s));
		assertEquals("생리 주기", ((TextView) SettingActivityTest.row(s, 0).findViewById(R.id.textTitle)).getText().toString());
		assertEquals("암호를 입력하세요", PasscodeTest.message(main._securityLayout));
		for (int i = 0; i < tabs.length; i++)
			assertFalse(tabs[i], englishTabs[i].sameAs(tabImage(main, tabs[i])));

		// A new process on an English system starts in the stored language.
		Locale.setDefault(Locale.US);
		RuntimeEnvironment.setQualifiers("en");
		main = Host.start().get();
		// The choice is kept under "Language" in "CommonPrefs", which the new start reads in place
		// of the system locale.
		assertEquals("ko", main.getSharedPreferences("CommonPrefs", 0).getString("Language", ""));
		assertEquals("설정", title(SettingActivityTest.openSettings(main)));
	}
}
