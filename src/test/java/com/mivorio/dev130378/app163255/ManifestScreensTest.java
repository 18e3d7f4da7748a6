package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Every screen the manifest declares opens (created, started, resumed, its services run), so no
 * screen lacks a resource it looks up, nor registers a receiver that the app's target SDK refuses
 * (Android 14 refuses one without an export flag from an app that targets 34).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ManifestScreensTest extends StationScreens {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> parameters() throws Exception {
		Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
		NodeList activities = manifest.getElementsByTagName("activity");
		List<Object[]> screens = new ArrayList<Object[]>();
		for (int i = 0; i < activities.getLength(); i++) {
			String name = ((Element) activities.item(i)).getAttribute("android:name");
			if (name.startsWith(".")) {
				name = manifest.getAttribute("package") + name;
			}
			screens.add(new Object[] {name.substring(name.lastIndexOf('.') + 1),
					Class.forName(name).asSubclass(Activity.class)});
		}
		return screens;
	}

	public ManifestScreensTest(String name, Class<? extends Activity> screen) {
		super(screen);
	}

	@Test
	public void opens() throws Exception {
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		Activity activity;
		try {
			activity = open();
		} finally {
			System.clearProperty("robolectric.validateReceiverExportFlags");
		}

		assertFalse(activity.isFinishing());
		assertNotNull(activity.getWindow().getDecorView().findViewById(android.R.id.content));
	}
}
