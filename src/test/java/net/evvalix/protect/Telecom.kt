/*
 * Binds ProtectInCallService through its binder interface as the telecom system does, then feeds
 * it ParcelableCall objects and audio-state changes. Each adapter request the app makes is
 * recorded in ops. The constructor sets the adapter and an initial earpiece route before any call
 * is put. Each put and audio change idles the main looper once, so the service has handled it
 * before the test reads CallManager.
 */
package net.evvalix.protect

import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.ParcelableCall
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric

/** Plays the telecom side: hands calls to the app's InCallService and records what the app asks of it. */
class Telecom {
    /** Each request of the app, as "method arg arg…". */
    val ops = CopyOnWriteArrayList<String>()
    val service: ProtectInCallService =
        Robolectric.buildService(ProtectInCallService::class.java, Intent(InCallService.SERVICE_INTERFACE)).create().get()
    private val binder = IInCallService.Stub.asInterface(service.onBind(Intent(InCallService.SERVICE_INTERFACE)))
    /**
     * The calls sent so far, by id and in insertion order. This map decides between add and
     * update, and it is what endAll disconnects.
     */
    private val sent = LinkedHashMap<String, ParcelableCall>()

    init {
        ApiStub.point() // ringing calls are looked up on the API replacement
        // A dynamic proxy answers every adapter method with null and records the method name and
        // arguments as text. asBinder is not recorded, since it is not a request from the app.
        binder.setInCallAdapter(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, args ->
            if (m.name != "asBinder") ops.add((listOf(m.name) + (args ?: emptyArray()).map { "$it" }).joinToString(" "))
            null
        } as IInCallAdapter)
        // Sets mute off and the earpiece route, with earpiece and speaker as the supported routes.
        audio(muted = false, route = CallAudioState.ROUTE_EARPIECE)
    }

    fun call(
        id: String, number: String?, state: Int, direction: Int = Call.Details.DIRECTION_INCOMING,
        parent: String? = null, children: List<String> = emptyList(),
    ): ParcelableCall = ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
        .setHandle(number?.let { Uri.fromParts("tel", it, null) }).setCallDirection(direction)
        .setParentCallId(parent).setChildCallIds(children).setConferenceableCallIds(emptyList())
        .setCannedSmsResponses(emptyList()).createParcelableCall()

    /** Adds a call, or updates one already added. */
    fun put(pc: ParcelableCall) {
        // The first put for an id adds the call, and any later put with that id updates it.
        if (sent.put(pc.id, pc) == null) binder.addCall(pc) else binder.updateCall(pc)
        waitFor { true }
    }

    fun put(id: String, number: String?, state: Int, parent: String? = null, children: List<String> = emptyList()) =
        put(call(id, number, state, parent = parent, children = children))

    fun audio(muted: Boolean, route: Int) {
        binder.onCallAudioStateChanged(CallAudioState(muted, route, CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER))
        waitFor { true }
    }

    /** Ends every call, as the network would. */
    fun endAll() = sent.values.toList().forEach {
        // Resends each call with only its state changed to disconnected.
        put(ParcelableCall.ParcelableCallBuilder.fromParcelableCall(it).setState(Call.STATE_DISCONNECTED).createParcelableCall())
    }

    /**
     * Finds the app's Call object for a test id, and throws if none matches.
     */
    fun call(id: String): Call = CallManager.calls.first { it.details.telecomCallId == id }
}
