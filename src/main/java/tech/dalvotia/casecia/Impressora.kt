package tech.dalvotia.casecia

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.OutputStream
import java.util.UUID

/**
 * Plugin Bluetooth clássico (SPP) pra imprimir direto em impressora térmica
 * pareada no Android, mandando os bytes crus pelo socket.
 *
 * Fluxo: pedirPermissao() → listar() → imprimir(endereco, bytesBase64),
 * que reaproveita a conexão se já estiver aberta pro mesmo endereço.
 */
@CapacitorPlugin(
    name = "Impressora",
    permissions = [
        Permission(
            alias = "bluetooth",
            strings = [Manifest.permission.BLUETOOTH_CONNECT]
        )
    ]
)
class Impressora : Plugin() {
    private var socket: BluetoothSocket? = null
    private var saida: OutputStream? = null
    private var enderecoAberto: String? = null

    // SPP — serial port profile.
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // Abaixo do Android 12 não existe BLUETOOTH_CONNECT e a permissão é
    // concedida na instalação, junto com o resto do Bluetooth.
    private fun temPermissao(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED

    @PluginMethod
    fun pedirPermissao(call: PluginCall) {
        if (temPermissao()) {
            call.resolve(JSObject().put("concedida", true))
            return
        }
        requestPermissionForAlias("bluetooth", call, "respostaPermissao")
    }

    @PermissionCallback
    private fun respostaPermissao(call: PluginCall) {
        // Resolves with the current state instead of rejecting when the user denies.
        call.resolve(JSObject().put("concedida", temPermissao()))
    }

    /** Aparelhos que já estão pareados no Android. */
    @PluginMethod
    fun listar(call: PluginCall) {
        if (!temPermissao()) {
            call.reject("sem permissão de Bluetooth")
            return
        }
        val adaptador = BluetoothAdapter.getDefaultAdapter()
        if (adaptador == null) {
            call.reject("este aparelho não tem Bluetooth")
            return
        }
        if (!adaptador.isEnabled) {
            call.reject("o Bluetooth está desligado")
            return
        }
        val lista = JSArray()
        try {
            // Reading bonded devices can throw SecurityException if the permission is revoked
            // meanwhile.
            for (d in adaptador.bondedDevices) {
                lista.put(
                    JSObject()
                        .put("nome", d.name ?: "(sem nome)")
                        .put("endereco", d.address)
                )
            }
        } catch (e: SecurityException) {
            call.reject("sem permissão de Bluetooth")
            return
        }
        call.resolve(JSObject().put("impressoras", lista))
    }

    // Abre o canal e fica conectado; se já está aberto pro mesmo endereço,
    // reaproveita. Devolve null em caso de sucesso ou a mensagem de erro.
    private fun conectar(endereco: String): String? {
        // Reuse only if the socket is still connected and for the same address; any other address
        // closes the old channel first.
        if (socket?.isConnected == true && enderecoAberto == endereco) return null
        // Clears the previous socket and fields so a failed connect below never leaves stale state
        // behind.
        desconectar()
        try {
            val adaptador = BluetoothAdapter.getDefaultAdapter() ?: return "aparelho sem Bluetooth"
            if (!adaptador.isEnabled) return "o Bluetooth está desligado"
            val aparelho: BluetoothDevice = adaptador.getRemoteDevice(endereco)
            // Cancel discovery before connecting, since an active scan slows RFCOMM connects.
            adaptador.cancelDiscovery()
            val novo = aparelho.createRfcommSocketToServiceRecord(SPP)
            // socket is kept before connect() so the catches below close it on failure; saida and
            // enderecoAberto are set only after connect() succeeds.
            socket = novo
            novo.connect()
            saida = novo.getOutputStream()
            enderecoAberto = endereco
            return null
        } catch (e: SecurityException) {
            desconectar()
            return "sem permissão de Bluetooth"
        } catch (e: Exception) {
            desconectar()
            return e.message ?: "impressora fora de alcance"
        }
    }

    /**
     * Each close has its own try so a failing stream close still closes the socket; the fields are
     * cleared either way.
     */
    private fun desconectar() {
        try { saida?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        saida = null
        socket = null
        enderecoAberto = null
    }

    /**
     * Os bytes a imprimir vêm em base64.
     */
    @PluginMethod
    fun imprimir(call: PluginCall) {
        val endereco = call.getString("endereco")
        val base64 = call.getString("bytes")
        // imprimir always resolves with an ok flag and never rejects, unlike listar.
        if (endereco.isNullOrBlank() || base64.isNullOrBlank()) {
            call.resolve(JSObject().put("ok", false).put("erro", "endereço ou bytes ausentes"))
            return
        }
        if (!temPermissao()) {
            call.resolve(JSObject().put("ok", false).put("erro", "sem permissão de Bluetooth"))
            return
        }
        val falha = conectar(endereco)
        if (falha != null) {
            call.resolve(JSObject().put("ok", false).put("erro", falha))
            return
        }
        try {
            // Invalid base64 throws here and lands in the catch below, which also drops the
            // connection.
            val dados = Base64.decode(base64, Base64.DEFAULT)
            // Manda em pedaços de 256 bytes com uma pausa curta entre eles.
            val bloco = 256
            var i = 0
            // Chunked write: 600 bytes go out as 256, 256 and 88, with 20 ms after each, so about
            // 60 ms of pauses plus the final 400 ms.
            while (i < dados.size) {
                val fim = minOf(i + bloco, dados.size)
                // Non-null here because conectar returned null only after setting saida.
                saida!!.write(dados, i, fim - i)
                saida!!.flush()
                Thread.sleep(20)
                i = fim
            }
            // Pausa final antes de responder.
            Thread.sleep(400)
            call.resolve(JSObject().put("ok", true).put("bytes", dados.size))
        } catch (e: Exception) {
            // Falha na escrita: descarta o socket pra próxima chamada abrir um novo.
            desconectar()
            call.resolve(JSObject().put("ok", false).put("erro", e.message ?: "falha ao escrever"))
        }
    }

    @PluginMethod
    fun fechar(call: PluginCall) {
        desconectar()
        call.resolve()
    }

    override fun handleOnDestroy() {
        desconectar()
        super.handleOnDestroy()
    }
}
