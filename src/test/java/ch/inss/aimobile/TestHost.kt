package ch.inss.aimobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import ch.inss.gatewaystub.GatewayStub
import java.nio.file.Path
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part in tests: the stand-in gateway on a free port and a network with internet. */
object TestHost {
    fun startStub(port: Int = 0): GatewayStub = GatewayStub.start(port, Path.of("stubs/gateway-stub.properties"), null)

    fun goOnline(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
