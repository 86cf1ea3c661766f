// Stand-in for org.webrtc (the real library's native part cannot load on a desktop JVM); no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Negotiates without a network. Offers and answers are short textual SDP with one m-line per
 * transceiver and the ICE ufrag. After a local offer or answer is set, one host candidate is
 * reported. When an offer/answer exchange completes with ICE credentials not yet connected (the
 * first exchange, or one after an ICE restart), the ICE state goes CHECKING then CONNECTED and the
 * connection state CONNECTED. A remote m-line that sends gets a remote track through onTrack.
 * close reports CLOSED. Callbacks run on the factory's signalling thread, never inside the call.
 */
public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        final List<String> urls;
        final String username;
        final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    /** One m-line: its mid (null until negotiated), kind, our sending track and the remote track. */
    static final class Section {
        String mid;
        final String kind;
        MediaStreamTrack local;
        MediaStreamTrack remote;

        Section(String mid, String kind) {
            this.mid = mid;
            this.kind = kind;
        }
    }

    /** One m-line as read from a textual SDP. */
    private static final class Media {
        String mid;
        final String kind;
        String direction = "sendrecv";

        Media(String mid, String kind) {
            this.mid = mid;
            this.kind = kind;
        }
    }

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final List<Section> sections = new ArrayList<>();
    private final long sessionId = Math.abs(new Random().nextLong() / 2);
    private final int port = 50_000 + new Random().nextInt(10_000);
    private int version;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private IceGatheringState gatheringState = IceGatheringState.NEW;
    private SessionDescription currentLocal, currentRemote, pendingLocal, pendingRemote;
    /** "local/remote" ufrags of the last exchange reported as connected. */
    private String connectedIce = "";
    /** Local ufrags that already had their host candidate reported. */
    private final Set<String> gathered = new HashSet<>();
    private boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    /**
     * Unlike the library, adding a track here never calls onRenegotiationNeeded; the app has to
     * start the next offer itself.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (closed) throw new IllegalStateException("C++ addTrack failed.");
        Section section = null;
        for (Section s : sections) if (s.local == null && s.kind.equals(track.kind)) { section = s; break; }
        if (section == null) sections.add(section = new Section(null, track.kind));
        section.local = track;
        return new RtpSender(this, section);
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (Section s : sections) senders.add(new RtpSender(this, s));
        return senders;
    }

    /**
     * The candidate is ignored; this only reports whether a remote description is set. The library
     * also checks the candidate and then uses it for connectivity checks.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return !closed && (currentRemote != null || pendingRemote != null);
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) { post(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.")); return; }
        for (Section s : sections) if (s.mid == null) s.mid = freshMid();
        String local = ufrag(currentLocal);
        String ufrag = local.isEmpty() || constraints.has("IceRestart", "true") ? newUfrag() : local;
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, write(true, sections, ufrag));
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // Only have-remote-offer is accepted here, even though the message names
        // have-local-pranswer as well. The library can also answer in have-local-pranswer.
        if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            post(() -> sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer."));
            return;
        }
        List<Media> offered = parse(pendingRemote.description);
        List<Section> answered = new ArrayList<>();
        for (Media m : offered) answered.add(section(m));
        // New remote credentials mean the other side restarted ICE, so this side restarts too.
        String remoteBefore = ufrag(currentRemote), local = ufrag(currentLocal);
        boolean restart = !remoteBefore.isEmpty() && !remoteBefore.equals(ufrag(pendingRemote));
        String ufrag = local.isEmpty() || restart ? newUfrag() : local;
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, write(false, answered, ufrag));
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) { setFailure(sdpObserver, "closed"); return; }
        switch (sdp.type) {
            case ROLLBACK:
                if (signalingState == SignalingState.HAVE_LOCAL_OFFER) { pendingLocal = null; signaling(SignalingState.STABLE); }
                post(sdpObserver::onSetSuccess);
                return;
            case OFFER:
                if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) { setFailure(sdpObserver, signalingState); return; }
                pendingLocal = sdp;
                signaling(SignalingState.HAVE_LOCAL_OFFER);
                post(sdpObserver::onSetSuccess);
                gather(sdp);
                return;
            case ANSWER:
                if (signalingState != SignalingState.HAVE_REMOTE_OFFER) { setFailure(sdpObserver, signalingState); return; }
                currentRemote = pendingRemote;
                currentLocal = sdp;
                pendingRemote = null;
                signaling(SignalingState.STABLE);
                post(sdpObserver::onSetSuccess);
                gather(sdp);
                negotiated();
                return;
            // Any other type, such as a provisional answer, fails here. The library accepts a
            // provisional answer.
            default:
                setFailure(sdpObserver, signalingState);
        }
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) { setFailure(sdpObserver, "closed"); return; }
        switch (sdp.type) {
            case ROLLBACK:
                if (signalingState == SignalingState.HAVE_REMOTE_OFFER) { pendingRemote = null; signaling(SignalingState.STABLE); }
                post(sdpObserver::onSetSuccess);
                return;
            case OFFER:
                // A remote offer over our own pending offer rolls that one back first.
                if (signalingState == SignalingState.HAVE_LOCAL_OFFER) pendingLocal = null;
                pendingRemote = sdp;
                signaling(SignalingState.HAVE_REMOTE_OFFER);
                associate(sdp);
                post(sdpObserver::onSetSuccess);
                return;
            case ANSWER:
                if (signalingState != SignalingState.HAVE_LOCAL_OFFER) { setFailure(sdpObserver, signalingState); return; }
                currentLocal = pendingLocal;
                currentRemote = sdp;
                pendingLocal = null;
                signaling(SignalingState.STABLE);
                associate(sdp);
                post(sdpObserver::onSetSuccess);
                negotiated();
                return;
            default:
                setFailure(sdpObserver, signalingState);
        }
    }

    /** Reports an empty report: with no media there are no RTP statistics. */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> callback.onStatsDelivered(new RTCStatsReport(Collections.emptyMap())));
    }

    public synchronized void close() {
        if (closed) return;
        closed = true;
        signaling(SignalingState.CLOSED);
        ice(IceConnectionState.CLOSED);
        connection(PeerConnectionState.CLOSED);
    }

    public void dispose() {
        close();
    }

    private void post(Runnable callback) {
        factory.signaling.execute(callback);
    }

    private void setFailure(SdpObserver sdpObserver, Object state) {
        post(() -> sdpObserver.onSetFailure("Called in wrong state: " + state));
    }

    private void signaling(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        post(() -> observer.onSignalingChange(state));
    }

    private void ice(IceConnectionState state) {
        if (iceState == state) return;
        iceState = state;
        post(() -> observer.onIceConnectionChange(state));
    }

    private void connection(PeerConnectionState state) {
        if (connectionState == state) return;
        connectionState = state;
        post(() -> observer.onConnectionChange(state));
    }

    private void gathering(IceGatheringState state) {
        if (gatheringState == state) return;
        gatheringState = state;
        post(() -> observer.onIceGatheringChange(state));
    }

    /** One host candidate for each new set of local ICE credentials. */
    private void gather(SessionDescription local) {
        String ufrag = ufrag(local);
        if (ufrag.isEmpty() || !gathered.add(ufrag)) return;
        gathering(IceGatheringState.GATHERING);
        List<Media> media = parse(local.description);
        IceCandidate candidate = new IceCandidate(media.isEmpty() ? "0" : media.get(0).mid, 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag);
        post(() -> observer.onIceCandidate(candidate));
        if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) gathering(IceGatheringState.COMPLETE);
    }

    /** A completed exchange with credentials not yet connected "connects" at once. */
    private void negotiated() {
        String key = ufrag(currentLocal) + "/" + ufrag(currentRemote);
        if (key.equals(connectedIce)) return;
        connectedIce = key;
        ice(IceConnectionState.CHECKING);
        if (connectionState != PeerConnectionState.CONNECTED) connection(PeerConnectionState.CONNECTING);
        ice(IceConnectionState.CONNECTED);
        connection(PeerConnectionState.CONNECTED);
    }

    /** Matches remote m-lines to sections by mid, else to an unnegotiated one of the same kind. */
    private void associate(SessionDescription remote) {
        for (Media m : parse(remote.description)) {
            Section section = section(m);
            if (section.remote != null || !(m.direction.equals("sendrecv") || m.direction.equals("sendonly"))) continue;
            section.remote = m.kind.equals("video") ? new VideoTrack() : new AudioTrack();
            // Each new remote track is reported only through onTrack; the stub never calls
            // onAddTrack or onAddStream as the library does.
            RtpTransceiver transceiver = new RtpTransceiver(new RtpReceiver(section.remote));
            post(() -> observer.onTrack(transceiver));
        }
    }

    private Section section(Media m) {
        Section found = find(m.mid);
        if (found != null) return found;
        for (Section s : sections) if (s.mid == null && s.kind.equals(m.kind)) { s.mid = m.mid; return s; }
        Section created = new Section(m.mid, m.kind);
        sections.add(created);
        return created;
    }

    private Section find(String mid) {
        for (Section s : sections) if (mid.equals(s.mid)) return s;
        return null;
    }

    private String freshMid() {
        for (int i = 0; ; i++) if (find(String.valueOf(i)) == null) return String.valueOf(i);
    }

    private static String newUfrag() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    private static String ufrag(SessionDescription sdp) {
        if (sdp == null) return "";
        for (String line : sdp.description.split("\r?\n")) if (line.startsWith("a=ice-ufrag:")) return line.substring(12).trim();
        return "";
    }

    private static List<Media> parse(String sdp) {
        List<Media> media = new ArrayList<>();
        Media current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                int space = line.indexOf(' ');
                media.add(current = new Media(String.valueOf(media.size()), line.substring(2, space < 0 ? line.length() : space)));
            } else if (current != null && line.startsWith("a=mid:")) {
                current.mid = line.substring(6).trim();
            } else if (current != null && (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive"))) {
                current.direction = line.substring(2);
            }
        }
        return media;
    }

    /**
     * The SDP has no a=fingerprint line, only one codec per m-line and an ice-pwd built from the
     * ufrag. Library SDP has DTLS fingerprints and a random ice-pwd, so this text only works with
     * this stub and the app's own parsing.
     */
    private String write(boolean offer, List<Section> list, String ufrag) {
        StringBuilder b = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++version)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (Section s : list) b.append(' ').append(s.mid);
        b.append("\r\n");
        for (Section s : list) {
            boolean audio = s.kind.equals("audio");
            b.append("m=").append(s.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96").append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(ufrag).append("standinpassword0000\r\n")
                    .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n")
                    .append("a=mid:").append(s.mid).append("\r\n")
                    .append(s.local != null ? "a=sendrecv" : "a=recvonly").append("\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return b.toString();
    }
}
