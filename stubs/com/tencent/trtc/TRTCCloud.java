// Stand-in for the TRTC SDK (Tencent's cloud service, native engine, camera and renderer; not
// rebuilt). Rooms live in this process, keyed by sdkAppId and roomId; another TRTCCloud made with
// the public constructor is a remote party. Streams show in a TXCloudVideoView as one child view
// whose content description names them ("local front", "local back", "remote b").
package com.tencent.trtc;

import android.content.Context;
import android.view.View;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rooms are lists in process memory shared by every TRTCCloud, so calls reach other instances
 * directly and run their listeners synchronously inside the call, unlike the SDK, which works
 * through its cloud service.
 */
public class TRTCCloud {
    public static final int ERR_ENTER_ROOM_PARAM_NULL = -3316;

    private static final Map<String, List<TRTCCloud>> ROOMS = new HashMap<>();
    private static TRTCCloud sharedInstance;

    private final TXDeviceManager deviceManager = new TXDeviceManager(this);
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private TRTCCloudListener listener;
    private String roomKey;
    private String userId;
    private int seq;
    private boolean localAudio;
    private TXCloudVideoView localView;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new TRTCCloud();
        }
        return sharedInstance;
    }

    public static synchronized void destroySharedInstance() {
        if (sharedInstance != null) {
            sharedInstance.exitRoom();
        }
        sharedInstance = null;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        long start = System.currentTimeMillis();
        if (params.userId == null || params.userId.isEmpty() || params.userSig == null || params.userSig.isEmpty()
                || params.roomId <= 0 || params.sdkAppId <= 0) {
            if (listener != null) {
                listener.onError(ERR_ENTER_ROOM_PARAM_NULL, "enterRoom needs sdkAppId, roomId, userId and userSig", null);
                listener.onEnterRoom(ERR_ENTER_ROOM_PARAM_NULL);
            }
            return;
        }
        exitRoom();
        List<TRTCCloud> members;
        synchronized (ROOMS) {
            roomKey = params.sdkAppId + ":" + params.roomId;
            userId = params.userId;
            members = ROOMS.computeIfAbsent(roomKey, key -> new ArrayList<>());
            members.add(this);
            members = new ArrayList<>(members);
        }
        if (listener != null) {
            listener.onEnterRoom(System.currentTimeMillis() - start);
        }
        for (TRTCCloud member : members) {
            if (member != this) {
                member.tell(l -> l.onRemoteUserEnterRoom(userId));
                tell(l -> l.onRemoteUserEnterRoom(member.userId));
            }
        }
        for (TRTCCloud member : members) {
            ArrayList<TRTCCloudDef.TRTCQuality> others = new ArrayList<>();
            for (TRTCCloud other : members) {
                if (other != member) {
                    others.add(new TRTCCloudDef.TRTCQuality(other.userId, TRTCCloudDef.TRTC_QUALITY_Excellent));
                }
            }
            // Each member's quality is fixed at Excellent and reported once on entry, where the
            // SDK reports measured quality periodically.
            member.tell(l -> l.onNetworkQuality(new TRTCCloudDef.TRTCQuality("", TRTCCloudDef.TRTC_QUALITY_Excellent), others));
        }
    }

    public void exitRoom() {
        List<TRTCCloud> others;
        synchronized (ROOMS) {
            if (roomKey == null) {
                return;
            }
            others = ROOMS.get(roomKey);
            others.remove(this);
            others = new ArrayList<>(others);
            roomKey = null;
        }
        tell(l -> l.onExitRoom(0));
        for (TRTCCloud other : others) {
            other.tell(l -> l.onRemoteUserLeaveRoom(userId, 0));
        }
    }

    /**
     * The reliable and ordered flags are ignored; each other member gets the message once.
     */
    public boolean sendCustomCmdMsg(int cmdId, byte[] data, boolean reliable, boolean ordered) {
        List<TRTCCloud> others = members();
        if (others == null) {
            return false;
        }
        int messageSeq = ++seq;
        for (TRTCCloud other : others) {
            if (other != this) {
                other.tell(l -> l.onRecvCustomCmdMsg(userId, cmdId, messageSeq, data));
            }
        }
        return true;
    }

    /**
     * The quality is ignored and no microphone opens; only a flag is set.
     */
    public void startLocalAudio(int quality) {
        localAudio = true;
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    /**
     * No camera opens: the view just gets a placeholder child whose content description names the
     * stream.
     */
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        stopLocalPreview();
        localView = view;
        showLocalStream(frontCamera);
    }

    public void stopLocalPreview() {
        if (localView != null) {
            localView.removeAllViews();
            localView = null;
        }
    }

    /** Shows the local camera's stream in the preview view, if there is one. */
    public void showLocalStream(boolean frontCamera) {
        if (localView != null) {
            show(localView, frontCamera ? "local front" : "local back");
        }
    }

    public void startRemoteView(String remoteUserId, int streamType, TXCloudVideoView view) {
        List<TRTCCloud> members = members();
        if (members == null) {
            return;
        }
        for (TRTCCloud member : members) {
            if (member != this && member.userId.equals(remoteUserId)) {
                remoteViews.put(remoteUserId, view);
                show(view, "remote " + remoteUserId);
            }
        }
    }

    public void stopRemoteView(String remoteUserId, int streamType) {
        TXCloudVideoView view = remoteViews.remove(remoteUserId);
        if (view != null) {
            view.removeAllViews();
        }
    }

    private static void show(TXCloudVideoView view, String stream) {
        View child = new View(view.getContext());
        child.setContentDescription(stream);
        view.removeAllViews();
        view.addView(child);
    }

    /** This cloud's room members, itself included, or null outside a room. */
    private List<TRTCCloud> members() {
        synchronized (ROOMS) {
            return roomKey == null ? null : new ArrayList<>(ROOMS.get(roomKey));
        }
    }

    private void tell(java.util.function.Consumer<TRTCCloudListener> call) {
        TRTCCloudListener current = listener;
        if (current != null) {
            call.accept(current);
        }
    }
}
