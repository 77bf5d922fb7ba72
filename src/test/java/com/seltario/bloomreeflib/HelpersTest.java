package com.seltario.bloomreeflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.seltario.bloomreeflib.core.BaseApplication;
import com.seltario.bloomreeflib.core.Core;
import com.seltario.bloomreeflib.core.GenericAdapter;
import com.seltario.bloomreeflib.interfaces.Interfaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class HelpersTest {
    static class Stamp {
        Date FromDate;
    }

    @Test
    public void genericAdapterBuildsRowsThroughItsCallback() {
        GenericAdapter adapter = new GenericAdapter(BaseApplication.getContext(), Arrays.asList("a", "b"),
                android.R.layout.simple_list_item_1, new Interfaces.GenericAdapter() {
            @Override
            public View onItemCreated(View v, Object item, int position) {
                ((TextView) v).setText(position + ":" + item);
                return v;
            }
        });
        FrameLayout parent = new FrameLayout(BaseApplication.getContext());
        TextView row = (TextView) adapter.getView(1, null, parent);
        assertEquals("1:b", row.getText().toString());
        assertSame(row, adapter.getView(0, row, parent));
        assertEquals("0:a", row.getText().toString());
    }

    @Test
    public void jsonWritesAndReadsDatesInItsPattern() {
        Gson gson = new Core().helper().json();
        Stamp stamp = new Stamp();
        stamp.FromDate = new Date(1700000000123L);
        String json = gson.toJson(stamp);
        assertTrue(json, json.matches("\\{\"FromDate\":\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.123Z\"\\}"));
        assertEquals(stamp.FromDate, gson.fromJson(json, Stamp.class).FromDate);
        assertThrows(JsonParseException.class, () -> gson.fromJson("{\"FromDate\":\"2024-01-05 10:00:00\"}", Stamp.class));
    }

    @Test
    public void md5OfKnownText() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new Core().crypto().Md5("abc".getBytes()));
    }

    @Test
    public void fileDigestsLeaveTheFileClosed() throws Exception {
        File file = File.createTempFile("digest", ".txt");
        Files.write(file.toPath(), "abc".getBytes());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new Core().crypto().Md5(file.getPath()));
        assertEquals("891568578", new Core().crypto().calculateCheckSum(file.getPath()));
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
        }
    }
}
