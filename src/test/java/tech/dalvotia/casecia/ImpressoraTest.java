/*
 * Drives the Impressora plugin end to end through the same Capacitor bridge message the web page
 * posts, while Robolectric shadows play the Bluetooth adapter, the paired devices and the printer
 * socket. Each test opens MainActivity in abrir, posts a JSON call with enviar, then esperar
 * drains the main looper until the WebView's last evaluated script carries that call's callbackId,
 * and resposta parses its payload. Permission and adapter state set in abrir are shared by all
 * tests, and single tests flip them to reach the error paths. socketAberto reads the plugin's
 * private socket by reflection so tests can check that it is reused and closed.
 */
package tech.dalvotia.casecia;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Chama o plugin como a página chama, pela ponte do Capacitor; o Robolectric faz o Bluetooth e a impressora. */
@RunWith(RobolectricTestRunner.class)
public class ImpressoraTest {
  /**
   * Used both as a paired device's address and as the imprimir target.
   */
  private static final String ENDERECO = "00:11:22:33:44:55";
  private ActivityController<MainActivity> tela;
  private WebView webView;
  /**
   * JUnit builds a new instance per test, so ids start again at "1" in every test.
   */
  private int ultimoId;

  @Before
  public void abrir() {
    tela = MainActivityTest.abrir();
    webView = tela.get().getBridge().getWebView();
    // Granted up front so the normal paths work; tests that need a refusal revoke it afterwards.
    shadowOf(tela.get().getApplication()).grantPermissions(BLUETOOTH_CONNECT);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
  }

  private String enviar(String metodo, String opcoes) throws Exception {
    // Pre-increment gives every call a distinct id, so resposta can match the reply to this call
    // and not an earlier one.
    String id = String.valueOf(++ultimoId);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Impressora\",\"methodName\":\""
            + metodo + "\",\"options\":" + opcoes + "}");
    return id;
  }

  /** Roda a fila da thread principal até o achado aparecer; o plugin trabalha na thread do Capacitor. */
  private <T> T esperar(Callable<T> achado) throws Exception {
    // Up to 1000 tries, 10 ms apart, about ten seconds in all, before failing; the sleep runs
    // after each try.
    for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
      // Draining the main looper each round lets results posted back from the plugin's thread
      // reach the WebView.
      shadowOf(Looper.getMainLooper()).idle();
      T t = achado.call();
      if (t != null) return t;
    }
    throw new AssertionError("o plugin não respondeu");
  }

  /** A resposta chega em window.Capacitor.fromNative(...). */
  private JSONObject resposta(String id) throws Exception {
    String js = esperar(() -> {
      String ultimo = shadowOf(webView).getLastEvaluatedJavascript();
      // The closing quote in the match keeps id "1" from matching a reply for id "10".
      return ultimo != null && ultimo.contains("\"callbackId\":\"" + id + "\"") ? ultimo : null;
    });
    // Keeps the text between the first '(' and the last ')', the JSON argument of fromNative(...).
    JSONObject r = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    // Callers get data on success and the error object on failure without checking which;
    // optJSONObject yields null if the key is absent.
    return r.optJSONObject(r.getBoolean("success") ? "data" : "error");
  }

  private JSONObject chamar(String metodo, String opcoes) throws Exception {
    return resposta(enviar(metodo, opcoes));
  }

  private JSONObject imprimir(byte[] dados) throws Exception {
    // The bytes travel base64-encoded; for example {27, 64} becomes "G0A=".
    return chamar("imprimir", "{\"endereco\":\"" + ENDERECO + "\",\"bytes\":\""
        + Base64.getEncoder().encodeToString(dados) + "\"}");
  }

  private BluetoothSocket socketAberto() throws Exception {
    // The field name is looked up by string, so renaming the plugin's field breaks this at run
    // time.
    Field campo = Impressora.class.getDeclaredField("socket");
    campo.setAccessible(true);
    return (BluetoothSocket) campo.get(tela.get().getBridge().getPlugin("Impressora").getInstance());
  }

  @Test
  public void pedirPermissaoConcedidaOuPedidaENegada() throws Exception {
    // Permission is already granted, so the call resolves without asking.
    assertTrue(chamar("pedirPermissao", "{}").getBoolean("concedida"));
    shadowOf(tela.get().getApplication()).denyPermissions(BLUETOOTH_CONNECT);
    String id = enviar("pedirPermissao", "{}");
    // After the denial the plugin must ask; this waits until Robolectric records that request.
    PermissionsRequest pedido = esperar(() -> shadowOf(tela.get()).getLastRequestedPermission());
    assertArrayEquals(new String[] {BLUETOOTH_CONNECT}, pedido.requestedPermissions);
    // Answers the request as the system would, with a refusal, which lets the pending call reply.
    tela.get().onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertFalse(resposta(id).getBoolean("concedida"));
  }

  @Test
  public void listarDevolveOsPareados() throws Exception {
    BluetoothDevice impressora = ShadowBluetoothDevice.newInstance(ENDERECO);
    shadowOf(impressora).setName("Térmica");
    LinkedHashSet<BluetoothDevice> pareados = new LinkedHashSet<>();
    pareados.add(impressora);
    pareados.add(ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"));
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(pareados);
    // The comparison is on the exact JSON string, so it expects the devices in the set's insertion
    // order and "(sem nome)" for the device with no name.
    assertEquals("[{\"nome\":\"Térmica\",\"endereco\":\"" + ENDERECO + "\"},"
        + "{\"nome\":\"(sem nome)\",\"endereco\":\"66:77:88:99:AA:BB\"}]",
        chamar("listar", "{}").getJSONArray("impressoras").toString());
  }

  @Test
  public void listarRejeitaSemPermissaoOuComBluetoothDesligado() throws Exception {
    // With permission still granted the first rejection is the Bluetooth-off one; after the denial
    // the permission message wins even with Bluetooth still off.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    assertEquals("o Bluetooth está desligado", chamar("listar", "{}").getString("message"));
    shadowOf(tela.get().getApplication()).denyPermissions(BLUETOOTH_CONNECT);
    assertEquals("sem permissão de Bluetooth", chamar("listar", "{}").getString("message"));
  }

  @Test
  public void imprimirMandaOsBytesEmOrdemEReaproveitaAConexao() throws Exception {
    // Values repeat every 251 bytes, so index 251 is 0 again and any misordered or dropped byte
    // changes the compared array.
    byte[] dados = new byte[600];
    for (int i = 0; i < dados.length; i++) dados[i] = (byte) (i % 251);
    JSONObject r = imprimir(dados);
    assertTrue(r.getBoolean("ok"));
    assertEquals(600, r.getInt("bytes"));
    BluetoothSocket socket = socketAberto();
    assertArrayEquals(dados, shadowOf(socket).getOutputStreamSink().readNBytes(600));
    assertTrue(imprimir(new byte[] {27, 64}).getBoolean("ok"));
    // The same socket instance means the second print reused the open connection.
    assertSame(socket, socketAberto());
    assertArrayEquals(new byte[] {27, 64}, shadowOf(socket).getOutputStreamSink().readNBytes(2));
  }

  @Test
  public void imprimirSemEnderecoOuComBluetoothDesligadoRespondeOkFalse() throws Exception {
    // Bytes but no endereco; the plugin resolves with ok false and an erro text instead of
    // rejecting.
    JSONObject r = chamar("imprimir", "{\"bytes\":\"GwQ=\"}");
    assertFalse(r.getBoolean("ok"));
    assertEquals("endereço ou bytes ausentes", r.getString("erro"));
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    r = imprimir(new byte[] {27, 64});
    assertFalse(r.getBoolean("ok"));
    assertEquals("o Bluetooth está desligado", r.getString("erro"));
  }

  @Test
  public void fecharEDestruirATelaFechamAConexao() throws Exception {
    imprimir(new byte[] {27, 64});
    BluetoothSocket primeiro = socketAberto();
    chamar("fechar", "{}");
    assertFalse(primeiro.isConnected());
    ShadowBluetoothDevice.reset();
    assertTrue(imprimir(new byte[] {27, 64}).getBoolean("ok"));
    BluetoothSocket segundo = socketAberto();
    assertNotSame(primeiro, segundo);
    // Runs the lifecycle through destroy, which must close the socket left open by the last print.
    tela.pause().stop().destroy();
    assertFalse(segundo.isConnected());
  }
}
