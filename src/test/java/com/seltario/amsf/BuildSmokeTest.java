/*
 * Runs under Robolectric and checks that the application's package name equals the build's
 * APPLICATION_ID, a first sign that the build and test setup agree.
 */
package com.seltario.amsf;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
  @Test
  public void packageIsTheApplicationId() {
    Context ctx = RuntimeEnvironment.getApplication();
    assertEquals(BuildConfig.APPLICATION_ID, ctx.getPackageName());
  }
}
