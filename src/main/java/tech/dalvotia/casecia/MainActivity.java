/*
 * Starts the Capacitor bridge with the Impressora plugin and keeps the screen awake while this
 * activity is shown.
 */
package tech.dalvotia.casecia;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must come before super.onCreate, which builds the bridge from plugins registered so far.
    registerPlugin(Impressora.class);
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
