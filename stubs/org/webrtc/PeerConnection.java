/*
 * Plain stand-in for org.webrtc.PeerConnection (the WebRTC Android API): the native media engine
 * (libjingle_peerconnection_so) cannot load on the JVM. Called members only; only session descriptions are
 * kept: an offer or answer is an SDP with no media section, observers hear back on the factory's
 * signalling thread, no ICE candidate is gathered, and once both descriptions are set the ICE state
 * goes CHECKING then CONNECTED, as an engine's would on loopback (no media flows).
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class PeerConnection {
    public static enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static enum TcpCandidatePolicy { ENABLED, DISABLED }

    public static interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new LinkedList<MediaStream>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean closed;
    private boolean connecting;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    private static String emptySdp() {
        return "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";
    }

    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        final SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, emptySdp());
        PeerConnectionFactory.post(new Runnable() {
            public void run() {
                sdpObserver.onCreateSuccess(offer);
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        final boolean ready = getRemoteDescription() != null;
        final SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, emptySdp());
        PeerConnectionFactory.post(new Runnable() {
            public void run() {
                if (ready) sdpObserver.onCreateSuccess(answer);
                else sdpObserver.onCreateFailure("no remote description");
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (this) {
            localDescription = sdp;
        }
        PeerConnectionFactory.post(new Runnable() {
            public void run() {
                sdpObserver.onSetSuccess();
            }
        });
        connectWhenReady();
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (this) {
            remoteDescription = sdp;
        }
        PeerConnectionFactory.post(new Runnable() {
            public void run() {
                sdpObserver.onSetSuccess();
            }
        });
        connectWhenReady();
    }

    private void connectWhenReady() {
        synchronized (this) {
            if (closed || connecting || localDescription == null || remoteDescription == null) return;
            connecting = true;
        }
        PeerConnectionFactory.post(new Runnable() {
            public void run() {
                observer.onIceConnectionChange(IceConnectionState.CHECKING);
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            }
        });
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return !closed && remoteDescription != null;
    }

    public synchronized boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public synchronized void close() {
        closed = true;
    }

    /** Closes the connection and lets go of its streams, as the engine's frees them. */
    public synchronized void dispose() {
        close();
        localStreams.clear();
    }
}
