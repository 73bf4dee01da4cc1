/*
 * Drives the TRTC module and its LocalView and RemoteView components through a Robolectric page,
 * against a second TRTCCloud that plays user "b" in the same room. Each test calls plugin methods
 * with JSON arguments and compares the lines the page printed, which mix method replies ("TRTC.x
 * -> ...") and events ("TRTC event ..."), in order. The remote's listener records the custom
 * messages that reach it. The views are checked by the content description of the first child of a
 * component's host view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TRTCTest {
    private PageExample page;
    /**
     * Kept apart from the module's shared instance, so it can enter room 1234 as "b" and send or
     * receive custom commands.
     */
    private final TRTCCloud remote = new TRTCCloud();
    private final List<String> remoteHeard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        page = new PageExample().start();
        remote.setListener(new TRTCCloudListener() {
            @Override
            public void onRecvCustomCmdMsg(String userId, int cmdId, int seq, byte[] message) {
                // Each message is stored as "user cmdId seq text", e.g. "a 3 1 hi" for the
                // module's sendMessage in the remote test.
                remoteHeard.add(userId + " " + cmdId + " " + seq + " " + new String(message));
            }
        });
    }

    @After
    public void tearDown() {
        // After every test the remote leaves and the shared instance is destroyed, whatever the
        // test did.
        remote.exitRoom();
        TRTCCloud.destroySharedInstance();
    }

    private void call(String plugin, String method, Object... args) throws Exception {
        page.call(plugin, method, new JSONArray(List.of(args)));
    }

    /**
     * appId is a string the module parses: "abc" fails with NumberFormatException's message, as
     * the error test expects; roomId 1234 matches the remote's.
     */
    private static JSONObject room(String appId, String userId) {
        return new JSONObject(Map.of("appId", appId, "userId", userId, "roomId", "1234", "userSig", "s", "videoCall", 1));
    }

    private void remoteEnters() {
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        // Same sdkAppId and roomId as room(), so the remote and the module share one room.
        params.sdkAppId = 1400000001;
        params.roomId = 1234;
        params.userId = "b";
        params.userSig = "s";
        remote.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
    }

    private String shown(String plugin) throws Exception {
        ViewGroup view = (ViewGroup) ((UniComponent<?>) page.plugin(plugin)).getHostView();
        // An empty host view gives "", which is how a stopped preview or a closed page shows.
        return view.getChildCount() == 0 ? "" : view.getChildAt(0).getContentDescription().toString();
    }

    @Test
    public void moduleEntersSendsExitsAndIsDestroyed() throws Exception {
        call("TRTC", "initEvent");
        call("TRTC", "enterRoom", room("1400000001", "a"));
        call("TRTC", "startLocalAudio");
        call("TRTC", "sendMessage", new JSONObject(Map.of("cmdId", "1", "data", "hi")));
        call("TRTC", "stopLocalAudio");
        call("TRTC", "exitRoom");
        // onEnterRoom comes first; its result is only checked to be a run of digits, so any
        // non-negative value passes.
        assertTrue(page.printed.get(0).matches("TRTC event onEnterRoom: \\{\"detail\":\\{\"result\":\\d+}}"));
        // initEvent, startLocalAudio and stopLocalAudio print nothing before onExitRoom, and
        // onNetworkQuality with an empty remote list comes before the enterRoom reply.
        assertEquals(List.of(
                "TRTC event onNetworkQuality: {\"detail\":{\"remoteList\":[],\"local\":1}}",
                "TRTC.enterRoom -> {\"ok\":true}",
                "TRTC.sendMessage -> {\"ok\":true,\"message\":\"ok\"}",
                "TRTC event onExitRoom: {\"detail\":{\"reason\":0}}"), page.printed.subList(1, 5));

        // The instance from before destroy is kept to show that destroy followed by initEvent
        // yields a new one; destroy while in the room also prints onExitRoom with reason 0 last.
        TRTCCloud before = TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication());
        call("TRTC", "enterRoom", room("1400000001", "a"));
        call("TRTC", "destroy");
        assertEquals("TRTC event onExitRoom: {\"detail\":{\"reason\":0}}", page.printed.get(page.printed.size() - 1));
        call("TRTC", "initEvent");
        assertNotSame(before, TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aRemotePartyIsSeenEnteringSendingAndLeaving() throws Exception {
        call("TRTC", "enterRoom", room("1400000001", "a"));
        // Lines from the module's own entry are dropped, so only the remote's effects and the one
        // sendMessage are compared.
        page.printed.clear();
        remoteEnters();
        // The remote's first custom command arrives with seq 1; the module's sendMessage with
        // cmdId "3" reaches the remote as cmdId 3, seq 1.
        remote.sendCustomCmdMsg(2, "yo".getBytes(), true, true);
        call("TRTC", "sendMessage", new JSONObject(Map.of("cmdId", "3", "data", "hi")));
        remote.exitRoom();
        assertEquals(List.of(
                "TRTC event onRemoteUserEnterRoom: {\"detail\":{\"userId\":\"b\"}}",
                "TRTC event onNetworkQuality: {\"detail\":{\"remoteList\":[{\"userId\":\"b\",\"quality\":1}],\"local\":1}}",
                "TRTC event onRecvCustomCmdMsg: {\"detail\":{\"cmdId\":2,\"data\":\"yo\",\"userId\":\"b\",\"seq\":1}}",
                "TRTC.sendMessage -> {\"ok\":true,\"message\":\"ok\"}",
                "TRTC event onRemoteUserLeaveRoom: {\"detail\":{\"reason\":0,\"userId\":\"b\"}}"), page.printed);
        assertEquals(List.of("a 3 1 hi"), remoteHeard);
    }

    @Test
    public void enterRoomAndSendMessageErrors() throws Exception {
        call("TRTC", "sendMessage", new JSONObject(Map.of("cmdId", "1", "data", "hi")));
        call("TRTC", "enterRoom", room("abc", "a"));
        call("TRTC", "enterRoom", room("1400000001", ""));
        call("TRTC", "sendMessage", new JSONObject(Map.of("cmdId", "1", "data", "hi")));
        // The first line is the reply to a sendMessage made before any room was entered.
        assertTrue(page.printed.get(0).startsWith("TRTC.sendMessage -> {\"ok\":false"));
        // A bad appId fails the call itself, while an empty userId passes the call with ok true
        // but reports onError and onEnterRoom with -3316; the sendMessage after that fails with
        // "send fail".
        assertEquals(List.of(
                "TRTC.enterRoom -> {\"ok\":false,\"message\":\"For input string: \\\"abc\\\"\"}",
                "TRTC event onError: {\"detail\":{\"code\":-3316,\"message\":\"enterRoom needs sdkAppId, roomId, userId and userSig\"}}",
                "TRTC event onEnterRoom: {\"detail\":{\"result\":-3316}}",
                "TRTC.enterRoom -> {\"ok\":true}",
                "TRTC.sendMessage -> {\"ok\":false,\"message\":\"send fail\"}"), page.printed.subList(1, 6));
    }

    @Test
    public void localViewShowsTheCameraItPreviews() throws Exception {
        // startLocalPreview with 1 shows the front camera, and switchCamera then turns it to the
        // back one.
        call("LocalView", "startLocalPreview", 1);
        assertEquals("local front", shown("LocalView"));
        call("LocalView", "switchCamera");
        assertEquals("local back", shown("LocalView"));
        call("LocalView", "stopLocalPreview");
        assertEquals("", shown("LocalView"));
        call("LocalView", "startLocalPreview", 0);
        // Closing the page during a preview started with 0 must also empty the view.
        page.close();
        assertEquals("", shown("LocalView"));
    }

    @Test
    public void remoteViewShowsOnlyAUserInTheRoom() throws Exception {
        // The remote is in the room before the module enters; a user not in it ("c") shows
        // nothing.
        remoteEnters();
        call("TRTC", "enterRoom", room("1400000001", "a"));
        call("RemoteView", "startRemoteView", "c");
        assertEquals("", shown("RemoteView"));
        call("RemoteView", "startRemoteView", "b");
        assertEquals("remote b", shown("RemoteView"));
        call("RemoteView", "stopRemotePreview");
        assertEquals("", shown("RemoteView"));
        call("RemoteView", "startRemoteView", "b");
        // As with the local view, closing the page clears a running remote view.
        page.close();
        assertEquals("", shown("RemoteView"));
    }
}
