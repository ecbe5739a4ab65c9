/*
 * Checks that MainActivity starts under Robolectric with the Impressora plugin registered on its
 * Capacitor bridge and the keep-screen-on window flag set; abrir is shared with ImpressoraTest to
 * open the activity the same way.
 */
package tech.dalvotia.casecia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Abre a MainActivity como o Android abre; o Capacitor lê antes a versão do WebView instalado. */
  static ActivityController<MainActivity> abrir() {
    // An installed WebView package with a version must be registered before setup, because the
    // bridge reads it while the activity is created.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  @Test
  public void registraImpressoraEMantemATelaLigada() {
    MainActivity activity = abrir().get();
    assertNotNull(activity.getBridge().getPlugin("Impressora"));
    // Tests the single bit in the window flags bitmask.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  }
}
