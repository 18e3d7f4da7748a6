package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Batch2SmokeTest {
    @Test
    public void opens() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, app, AudioService.class), new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        for (Class<? extends Activity> c : new Class[] {Radio5552.class, Radio5554.class, Radio5555.class, Radio5557.class}) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView r = (RecyclerView) a.findViewById(R.id.recycler);
            System.out.println("SMOKE " + c.getSimpleName() + " title=" + a.getTitle() + " rows=" + (r.getAdapter() == null ? -1 : r.getAdapter().getItemCount()));
        }
    }
}
