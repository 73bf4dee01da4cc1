// Stand-in for the video SDK's decoder internals, whose matching build no registry serves:
// the listener a snapshot is handed to.
package com.tencent.liteav.videobase.base;

public interface TakeSnapshotListener {
}
