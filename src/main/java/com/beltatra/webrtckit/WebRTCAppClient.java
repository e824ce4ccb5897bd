/*
 * Runs a multi-party WebRTC call on Android. It fetches room details through a room client,
 * registers on that room's signalling channel, keeps one PeerConnection per remote client id, and
 * relays offers, answers and ICE candidates between peers. Signalling and peer-connection
 * callbacks mostly post their work to the UI thread through the Context, which must therefore be
 * an Activity; the shared maps, candidate lists and flags are changed there. On the callee side,
 * ICE candidates in both directions are held back until the user answers or the peer sends
 * preConnect. Every local and remote SDP is passed through getSessionDescription to apply codec
 * and bitrate preferences first. hangup() tears everything down once, guarded by isHangup, and
 * detaches the event listener.
 */
package com.beltatra.webrtckit;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * WebRTC Client
 */
public class WebRTCAppClient {

  private static final String TAG = "WebRTCAppClient";

  /**
   * Passed to initializeFieldTrials only when video calls are on and the configured video codec is
   * exactly "VP9"; otherwise field trials are initialised with null.
   */
  private static final String FIELD_TRIAL_VP9 = "WebRTC-SupportVP9/Enabled/";

  /**
   * Added as an optional peer-connection constraint with the value "true".
   */
  private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";

  // 视频使用硬编码分辨率
  private static final int HD_VIDEO_WIDTH = 1280;
  /**
   * Used as the default resolution only when the parameters leave width or height at 0, hardware
   * acceleration is requested and the VP8 hardware encoder reports support.
   */
  private static final int HD_VIDEO_HEIGHT = 720;

  // 视频宽高限制
  private static final int MAX_VIDEO_WIDTH = 1280;
  /**
   * Requested sizes are clamped to these with Math.min and also sent as the max constraints; for
   * example, a 1920x1080 request becomes minWidth 1280 and minHeight 1080, with both max values at
   * 1280.
   */
  private static final int MAX_VIDEO_HEIGHT = 1280;

  // 视频约束，最大帧率30
  private static final int MAX_VIDEO_FPS = 30;

  private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
  private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
  private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
  private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
  /**
   * Paired with a minFrameRate that is always the literal 8, whatever fps is configured.
   */
  private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";

  // 最小帧率8
  private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";
  // Code constants.
  // 视频轨道id
  public static final String VIDEO_TRACK_ID = "ARDAMSv0";
  // 音频轨道id
  public static final String AUDIO_TRACK_ID = "ARDAMSa0";

  /**
   * Custom message types exchanged through the signalling channel. preConnect mutes local audio on
   * the receiver and marks the sender as pre-connect capable; accept unmutes the caller.
   */
  private static final String CUSTOM_MESSAGE_PRE_CONNECT = "preConnect";
  private static final String CUSTOM_MESSAGE_ACCEPT = "accept";
  /**
   * Codec names are inserted verbatim into the rtpmap regular expressions, so they must match the
   * case used in the SDP.
   */
  private static final String VIDEO_CODEC_VP8 = "VP8";
  private static final String VIDEO_CODEC_VP9 = "VP9";
  private static final String VIDEO_CODEC_H264 = "H264";
  private static final String AUDIO_CODEC_OPUS = "opus";
  private static final String AUDIO_CODEC_ISAC = "ISAC";
  /**
   * The video start bitrate is written in kbps as given, while the audio parameter is written as
   * kbps multiplied by 1000.
   */
  private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
  private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";

  private WebRTCRoomClient roomClient;
  private String clientId;
  private Context context;
  /**
   * A single listener instance is registered with the channel by both call() and join(); its
   * targetId is reset before each registration.
   */
  private final SignallingChannelEventsImpl onSignallingEvents = new SignallingChannelEventsImpl();
  private WebRTCOnAppClientEvents onAppClientEvents;
  /**
   * Keyed by remote client id. Entries are created lazily by peerConnectionForClient and removed
   * by clearPeerConnection or clearPeerConnections.
   */
  private final HashMap<String, PeerConnection> peerConnections = new HashMap<>();

  /**
   * Created in createPeerConnectionFactory with networkIgnoreMask 0, so no network interface is
   * ignored; set back to null by hangup.
   */
  private PeerConnectionFactory.Options peerConnectionFactoryOptions = null;

  private PeerConnectionFactory factory;
  private WebRTCPeerConnectionParameters peerConnectionParameters;
  private MediaConstraints pcConstraints;
  private MediaConstraints videoConstraints;
  private MediaConstraints audioConstraints;
  /**
   * Used for createOffer and createAnswer. It is built in createMediaConstraintsInternal, which
   * runs from createLocalMediaStream, so that method has to run before any offer is made.
   */
  private MediaConstraints sdpMediaConstraints;
  /**
   * Filled from the room information the first time it is needed, then reused for every later
   * connection.
   */
  private List<PeerConnection.IceServer> iceServers;
  /**
   * A boxed Boolean that stays null until call(), join() or setCaller() sets it. Many checks unbox
   * it (for example createAudioTrack), and unboxing null throws, so one of those calls must come
   * first.
   */
  private Boolean isCaller;
  private boolean preferIsac;
  private boolean preferH264;

  private VideoSource videoSource;
  /**
   * Records whether the video source is stopped, so stop and restart each run only from the
   * opposite state.
   */
  private boolean videoSourceStopped;

  /**
   * Set by createMediaConstraintsInternal and stays 0 until that has run, so switchCamera refuses
   * to work before then.
   */
  private int numberOfCameras;
  private VideoCapturerAndroid videoCapturer;

  private AudioSource audioSource;

  private MediaStream mediaStream;
  private VideoTrack localVideoTrack;
  private AudioTrack localAudioTrack;

  /**
   * Changed through setState, which notifies the listener only on a real change; the constructor
   * assigns DISCONNECTED directly, so no event is raised for it.
   */
  private WebRTCAppClientState state;

  /**
   * Locally gathered candidates waiting to be sent. sendICECandidates sends them once the callee
   * has answered or the peer has sent preConnect.
   */
  private List<WebRTCSignallingMessageICECandidate> waitForSendICECandidates = new ArrayList<WebRTCSignallingMessageICECandidate>();
  /**
   * Remote candidates that cannot be applied yet, either because the callee is still gated or
   * because the connection has no remote description. setICECandidates applies them.
   */
  private List<WebRTCSignallingMessageICECandidate> waitForSetICECandidates = new ArrayList<WebRTCSignallingMessageICECandidate>();
  /**
   * Makes the REGISTERED branch of the signalling handler run at most once for this instance.
   */
  private boolean isRegistered = false;
  /**
   * Client ids that have sent preConnect. Only the keys are ever checked; the stored value is
   * always true.
   */
  private HashMap<String, Boolean> supportPreConnect = new HashMap<>();
  /**
   * Set when the caller receives accept or when answering() runs. While false, ICE drops during
   * pre-connect are tolerated.
   */
  private boolean isAccepted = false;
  /**
   * Set once by answering(). It opens the callee's candidate exchange and makes
   * setOrSendICECandidate unmute, send offers and drop other clients.
   */
  private boolean isAnswering = false;
  /**
   * Set by the first hangup and never cleared. The SDP observers check it so they skip connections
   * that have already been torn down.
   */
  private boolean isHangup = false;
  /**
   * When false on the callee, offers are sent right after registration. When true, offers wait for
   * answering(), and createLocalMediaStream adds a camera track.
   */
  private boolean videoEnabled = true;

  /**
   * Copied from the parameters and forced to false when the device reports no cameras.
   */
  private boolean videoCallEnabled = false;
  /**
   * Becomes true on the first ICE CONNECTED or COMPLETED. While it is true, a client disconnect no
   * longer clears that client's connection. Reset by every hangup call.
   */
  private boolean peerConnectionConnected = false;

  /**
   * Room member ids, which may include this client's own id. Replaced on register and updated on
   * join, leave and hangup. It is null until onRegister runs.
   */
  private HashSet<String> clients;

  /**
   * A repeating timer started by delayHangup when ICE drops and cancelled when ICE reconnects; the
   * handler below turns its first tick into a hangup.
   */
  Timer delayHangupTimer = null;
  /**
   * Handler(Callback) binds to the Looper of the thread that builds this object, so the
   * constructor must run on a thread with a Looper. Message 1 comes from the delay timer; the call
   * hangs up only if the timer is still set, which means no reconnect cancelled it in the
   * meantime.
   */
  private final Handler handler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      switch (msg.what) {
        case 1: {
          if (delayHangupTimer != null) {
            delayHangupTimer.cancel();
            delayHangupTimer = null;
            hangup();
          }
          break;
        }
        default:
          break;
      }
      return false;
    }
  });

  /**
   * Builds the PeerConnectionFactory right away, so the field trials and Android globals are
   * initialised when the object is constructed, before any call or join.
   */
  public WebRTCAppClient(
          Context context,
          WebRTCRoomClient roomClient,
          String clientId,
          WebRTCPeerConnectionParameters peerConnectionParameters,
          WebRTCOnAppClientEvents appClientEvents) {
    this.context = context;
    this.roomClient = roomClient;
    this.clientId = clientId;
    this.peerConnectionParameters = peerConnectionParameters;
    this.videoCallEnabled = peerConnectionParameters.videoCallEnabled;
    this.onAppClientEvents = appClientEvents;

    this.state = WebRTCAppClientState.DISCONNECTED;

    createPeerConnectionFactory();
  }

  private class SignallingChannelEventsImpl implements WebRTCSignallingChannel.OnSignallingChannelEvents {

    //targetId 主叫
    String targetId;

    /**
     * Stores the id that is passed to onInviteSomebody after a caller registers. join() sets it to
     * an empty string.
     */
    private void setTargetId(String targetId) {
      this.targetId = targetId;
    }

    @Override
    public void onChangeSignallingChannelState(
            final WebRTCSignallingChannel.WebRTCSignallingChannelState state) {
      // CLOSED hangs up. The first REGISTERED moves the state to REGISTERED. A caller then moves
      // on to CALLING and asks the app to invite the target. A callee either sends offers at once
      // (video off) or flushes candidates if it has already answered.
      Log.d(TAG, "Signaling state changed:" + state);
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          switch (state) {
            case CLOSED:
              hangup();
              break;
            case REGISTERED:

              if (!isRegistered) {
                isRegistered = true;

                setState(WebRTCAppClientState.REGISTERED);

                if (isCaller) {
                  //主动呼叫方需要邀请客人
                  setState(WebRTCAppClientState.CALLING);
                  if (onAppClientEvents != null) {
                    onAppClientEvents.onInviteSomebody(targetId, getSignallingChannel().getRoomInfo());
                  }
                } else {
                  // A callee with video on waits until answering() before offering, so the offer
                  // goes out through setOrSendICECandidate instead.
                  if (!videoEnabled) {
                    sendOfferToClients();
                  }
                  if (isAnswering) {
                    setOrSendICECandidate();
                  }
                }
              }
              break;
            default:
              break;
          }
        }
      });
    }

    @Override
    public void onReceiveCustomMessage(String type, String clientId) {
      //接收到预连接消息的时候
      if (type.equals(CUSTOM_MESSAGE_PRE_CONNECT)) {
        //关闭声音
        if (localAudioTrack != null) {
          localAudioTrack.setEnabled(false);
        }
        supportPreConnect.put(clientId, true);
        setOrSendICECandidate();
      } else if (type.equals(CUSTOM_MESSAGE_ACCEPT) && isCaller) {
        //接收到接听消息的时候,打开声音
        isAccepted = true;
        if (localAudioTrack != null) {
          localAudioTrack.setEnabled(true);
        }
        if (onAppClientEvents != null) {
          onAppClientEvents.onAccept();
        }
      }
    }

    @Override
    public void onReceiveSignallingMessage(WebRTCSignallingMessage message, String clientId) {
      if (message != null) {
        final WebRTCSignallingMessage realMessage = message;
        final String realClientId = clientId;

        ((Activity) context).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            switch (realMessage.getType()) {
              case OFFER:
                WebRTCSignallingMessageSessionDescription wsmsd = (WebRTCSignallingMessageSessionDescription) realMessage;
                setRemoteDescription(peerConnectionForClient(realClientId), wsmsd.getSessionDescription());
                break;
              case ANSWER:
                WebRTCSignallingMessageSessionDescription wsmsdAnwser = (WebRTCSignallingMessageSessionDescription) realMessage;
                setRemoteDescription(peerConnectionForClient(realClientId), wsmsdAnwser.getSessionDescription());
                break;
              case CANDIDATE:
                WebRTCSignallingMessageICECandidate wsmic = (WebRTCSignallingMessageICECandidate) realMessage;
                wsmic.setClientId(realClientId);
                // An unanswered callee buffers candidates from peers that have not sent
                // preConnect. Otherwise a candidate is applied only when its connection already
                // has a remote description, because addIceCandidate needs one; in every other case
                // it is queued.
                if (!isCaller && !isAnswering && !supportPreConnect.containsKey(realClientId)) {
                  //不是主叫方，不是接听，未开始预连接，就先缓存
                  waitForSetICECandidates.add(wsmic);
                } else {
                  PeerConnection pc = peerConnectionForClient(realClientId);
                  //只有连接和远程描述都存在时才能设置candidate，否则先缓存
                  if (pc != null && pc.getRemoteDescription() != null) {
                    pc.addIceCandidate(wsmic.getCandidate());
                  } else {
                    waitForSetICECandidates.add(wsmic);
                  }
                }
                break;
              default:
                break;
            }
          }
        });
      }
    }

    // 注册后收到房间内的客户端列表
    @Override
    public void onRegister(final ArrayList<String> clients) {
      //直接覆盖
      WebRTCAppClient.this.clients = new HashSet<>(clients);
    }

    //有用户断开
    @Override
    public void onClientDisconnect(final String clientId) {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Once any ICE link has connected, a departing client keeps its PeerConnection here;
          // only onClientHangup or hangup removes it then.
          clients.remove(clientId);
          if (!peerConnectionConnected) {
            clearPeerConnection(clientId);
          }
        }
      });
    }

    //有用户连接
    @Override
    public void onClientJoin(final String clientId) {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          clients.add(clientId);
        }
      });
    }

    //有用户主动挂断
    @Override
    public void onClientHangup(final String clientId) {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          clients.remove(clientId);
          // An explicit hangup by a remote client always removes and closes that client's
          // connection, and ends the whole call if nothing remains.
          clearPeerConnection(clientId);
        }
      });
    }

    @Override
    public void onDrop() {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (onAppClientEvents != null) {
            // Forwards the drop notice to the app on the UI thread; no local teardown happens
            // here.
            onAppClientEvents.onDrop();
          }
        }
      });
    }

  }

  /**
   * One observer per PeerConnection. clientId and connection are assigned only after
   * createPeerConnection returns, so a callback that arrives before that sees null values;
   * onAddStream and onRemoveStream return early in that case.
   */
  private final class PeerConnectionObserverImpl implements PeerConnection.Observer {
    // 对方的clientId
    private String clientId;
    // 保存对应的连接
    private PeerConnection connection;

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
      Log.d(TAG, "SignalingState: " + newState);
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
      Log.d(TAG, "IceConnectionState: " + newState);
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // On the first connect, a peer that never sent preConnect gets local audio unmuted,
          // because the call is treated as accepted. Any pending delayed hangup is cancelled on
          // every connect.
          if (newState == PeerConnection.IceConnectionState.CONNECTED
                  || newState == PeerConnection.IceConnectionState.COMPLETED) {
            if (!peerConnectionConnected) {

              if (!supportPreConnect.containsKey(clientId) && localAudioTrack != null) {
                //如果老版本就再打开声音
                localAudioTrack.setEnabled(true);
              }
              //状态修改为连接
              peerConnectionConnected = true;
            }
            cancelDelayHangup();
          } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED
                  || newState == PeerConnection.IceConnectionState.FAILED) {
            //如果支持预链接，并且还没接听
            if (supportPreConnect.containsKey(clientId) && !isAccepted && clients.size() > 1) {
              //不用处理
              return;
            } else {
              delayHangup();
            }
          } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
            //如果支持预链接，并且还没接听
            if (supportPreConnect.containsKey(clientId) && !isAccepted && clients.size() > 1) {
              //不用处理
              return;
            } else {
              //关闭之后一定要挂断
              hangup();
            }
          }

          // Reached for every state except the two early returns above. After a hangup the
          // listener is null, so nothing is reported.
          if (onAppClientEvents != null) {
            onAppClientEvents.onChangeIceConnectionState(newState);
          }
        }
      });
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
      Log.d(TAG, "IceGatheringState: " + newState);
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Tags the candidate with the remote client id so it can be routed later. An unanswered
          // callee queues candidates for peers without preConnect; all others are sent at once.
          WebRTCSignallingMessageICECandidate wsicm = new WebRTCSignallingMessageICECandidate(candidate);
          wsicm.setClientId(clientId);
          //如果不是主叫方，并且还未接听且不支持预连接，需要先缓存，待接听或者支持预连接之后再发送
          if (!isCaller && !isAnswering && !supportPreConnect.containsKey(clientId)) {
            waitForSendICECandidates.add(wsicm);
          } else {
            getSignallingChannel().sendSignallingMessage(wsicm, clientId);
          }
        }
      });
    }

    @Override
    public void onAddStream(final MediaStream stream) {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (connection == null) {
            return;
          }

          // 每个Peer设置为只有一个视频和音频，因此只取默认的
          if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
            if (onAppClientEvents != null) {
              onAppClientEvents.onError("Weird-looking stream: " + stream);
            }
            return;
          }

          // Only the first remote video track is enabled and handed to the app; an audio-only
          // stream needs no action here.
          if (stream.videoTracks.size() == 1) {
            // 显示对方视频画面
            stream.videoTracks.get(0).setEnabled(true);
            if (onAppClientEvents != null) {
              onAppClientEvents.onReceiveRemoteVideoTrack(stream.videoTracks.get(0));
            }
          }
        }
      });
    }

    @Override
    public void onRemoveStream(final MediaStream stream) {

      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Notifies the app before disposing the remote video track, so the app can detach its
          // renderer first.
          if (connection == null) {
            return;
          }
          // 纯语音的流没有视频轨道
          if (stream.videoTracks.isEmpty()) {
            return;
          }
          if (onAppClientEvents != null) {
            onAppClientEvents.onRemoveRemoteVideoTrack(stream.videoTracks.get(0));
          }
          stream.videoTracks.get(0).dispose();
        }
      });
    }

    @Override
    public void onDataChannel(final DataChannel dc) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }
  }

  // 本地描述设置observer
  private final class SdpObserverImpl implements SdpObserver {
    /**
     * One observer is used per offer, or per remote description plus its answer.
     * createdDescription makes sure only the first create success on this observer is applied.
     */
    private PeerConnection connection;
    private SessionDescription createdDescription;

    public SdpObserverImpl(PeerConnection pc) {
      this.connection = pc;
    }

    @Override
    public void onCreateSuccess(final SessionDescription desc) {
      // Rewrites the created SDP through getSessionDescription, then sets it as the local
      // description using this same observer. That triggers onSetSuccess a second time, this time
      // for the local side.
      if (createdDescription != null) {
        if (onAppClientEvents != null) {
          onAppClientEvents.onError("Multiple SDP create.");
        }
        return;
      }
      final String sdp = desc.description;
      String sdpString = getSessionDescription(sdp);
      final SessionDescription newDesc = new SessionDescription(desc.type, sdpString);
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          createdDescription = newDesc;
          //设置本地描述
          // A hangup meanwhile has disposed the connection.
          if (!isHangup && connection != null) {
            Log.d(TAG, "Set local SDP from " + newDesc.type);
            connection.setLocalDescription(SdpObserverImpl.this, newDesc);
          }
        }
      });
    }

    @Override
    public void onSetSuccess() {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (!isHangup && connection != null) {
            if (!isCaller) {
              if (connection.getRemoteDescription() == null) {
                //发现连接是没有远程SDP的时候，自动发送preConnect
                getSignallingChannel().sendCustomMessage(CUSTOM_MESSAGE_PRE_CONNECT,
                        clientIdByPeerConnection(connection));
                final WebRTCSignallingMessageSessionDescription wsmsd =
                        new WebRTCSignallingMessageSessionDescription(connection.getLocalDescription());
                getSignallingChannel().sendSignallingMessage(wsmsd, clientIdByPeerConnection(connection));
              } else {
                //再过一次 setICECandidates 就是真实的预连接阶段
                if (isAnswering || supportPreConnect.containsKey(clientIdByPeerConnection(connection))) {
                  setICECandidates();
                }
              }
            } else {
              if (connection.getLocalDescription() != null) {

                //自动发送preConnect
                getSignallingChannel().sendCustomMessage(CUSTOM_MESSAGE_PRE_CONNECT,
                        clientIdByPeerConnection(connection));

                final WebRTCSignallingMessageSessionDescription wsmsd =
                        new WebRTCSignallingMessageSessionDescription(connection.getLocalDescription());
                getSignallingChannel().sendSignallingMessage(wsmsd, clientIdByPeerConnection(connection));
              } else {
                //再过一次 setICECandidates 就是真实的预连接阶段
                setICECandidates();
              }
            }
          }
        }
      });
    }

    @Override
    public void onCreateFailure(final String error) {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (onAppClientEvents != null) {
            onAppClientEvents.onError("createSDP error: " + error);
          }
        }
      });
    }

    @Override
    public void onSetFailure(final String error) {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (onAppClientEvents != null) {
            onAppClientEvents.onError("setSDP error: " + error);
          }
        }
      });
    }
  }

  /**
   * Any active session is ended first. The room is then created and registration starts; success
   * is reported back as the REGISTERED channel state. A room error reports the message and hangs
   * up.
   */
  public void call(String targetId) {
    if (state != WebRTCAppClientState.DISCONNECTED) {
      hangup();
    }
    isCaller = true;
    onSignallingEvents.setTargetId(targetId);
    setState(WebRTCAppClientState.REGISTERING);
    roomClient.createRoom(new WebRTCCreateRoomResult() {
      @Override
      public void onCreateRoom(WebRTCRoomInformation roomInfo, String errorMessage) {
        if (errorMessage == null) {
          getSignallingChannel().register(roomInfo, clientId, onSignallingEvents);
        } else {
          if (onAppClientEvents != null) {
            onAppClientEvents.onError(errorMessage);
          }
          hangup();
        }
      }
    });

  }

  /**
   * Works like call() but as the callee and with no invite target, joining an existing room by
   * name.
   */
  public void join(String roomName) {
    if (state != WebRTCAppClientState.DISCONNECTED) {
      hangup();
    }
    isCaller = false;
    onSignallingEvents.setTargetId("");
    setState(WebRTCAppClientState.REGISTERING);
    //获取服务端的房间信息， 然后注册
    roomClient.joinRoom(roomName, new WebRTCJoinRoomResult() {
      @Override
      public void onJoinRoom(WebRTCRoomInformation roomInfo, String errorMessage) {
        if (errorMessage == null) {
          getSignallingChannel().register(roomInfo, clientId, onSignallingEvents);
        } else {
          if (onAppClientEvents != null) {
            onAppClientEvents.onError(errorMessage);
          }
          hangup();
        }
      }
    });
  }

  /**
   * Stops the pending delayed hangup, if any, so a reconnect within 5 seconds keeps the call.
   */
  private void cancelDelayHangup() {
    if (delayHangupTimer != null) {
      delayHangupTimer.cancel();
      delayHangupTimer = null;
    }
  }

  /**
   * Starts at most one timer. Its task runs on the timer thread and only posts message 1, so the
   * hangup itself runs on the handler's thread. The first tick comes after 5000 ms, and the
   * handler cancels the timer then.
   */
  private void delayHangup() {
    if (delayHangupTimer == null) {
      delayHangupTimer = new Timer();
      TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
          Message message = new Message();
          message.what = 1;
          handler.sendMessage(message);
        }
      };
      delayHangupTimer.schedule(timerTask, 5000, 5000);
    }
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  /**
   * Always looked up through the room client, so it reflects whatever channel the room client
   * currently holds.
   */
  private WebRTCSignallingChannel getSignallingChannel() {
    return roomClient.getSignallingChannel();
  }

  /**
   * Reverse lookup by object identity over the connection map. A null or unknown connection yields
   * an empty string.
   */
  private String clientIdByPeerConnection(PeerConnection peerConnection) {
    String key = "";
    Set<Map.Entry<String, PeerConnection>> entrys = peerConnections.entrySet();

    for (Map.Entry<String, PeerConnection> entry : entrys) {
      key = entry.getKey();
      PeerConnection pc = entry.getValue();
      if (pc == peerConnection) {
        return key;
      }
    }
    return "";
  }

  // 根据clientId获取peerConnection
  private PeerConnection peerConnectionForClient(String clientId) {
    PeerConnection pc;
    //先查找，如果创建过就返回
    if (peerConnections.containsKey(clientId)) {
      pc = peerConnections.get(clientId);
    } else {
      pc = createPeerConnectionInternal(clientId);
      if (pc != null) {
        peerConnections.put(clientId, pc);
      }
    }
    return pc;
  }

  /**
   * With no connections left at all, the whole call ends. Otherwise the client's connection is
   * removed first, which is why a hangup triggered here does not touch it. It is then closed (not
   * disposed) after detaching the local stream. The call ends when no connection is left and at
   * most one client remains.
   */
  private void clearPeerConnection(String clientId){
    if (peerConnections.size() == 0){
      //如果没有连接，可以直接关闭
      try {
        hangup();
      } catch (Exception ex){
        ex.printStackTrace();
      }
    } else if (peerConnections.containsKey(clientId)) {
      PeerConnection peerConnection = peerConnections.get(clientId);
      peerConnections.remove(clientId);
      if (peerConnections.size() == 0 && clients.size() <= 1){
        //如果都没有连接了，可以直接关闭
        try {
          hangup();
        } catch (Exception ex){
          ex.printStackTrace();
        }
      }
      try {
        if (mediaStream != null) {
          peerConnection.removeStream(mediaStream);
        }

        peerConnection.close();
      } catch (Exception ex){
        ex.printStackTrace();
      }
    }
  }
  /**
   * Each connection is handled in its own try block, so one failure still lets the rest be closed
   * and disposed; the map is emptied afterwards.
   */
  private void clearPeerConnections() {
    Collection<PeerConnection> peerConnectionList = peerConnections.values();
    for (PeerConnection peerConnection : peerConnectionList) {
        try {
          if (mediaStream != null) {
            peerConnection.removeStream(mediaStream);
          }

          peerConnection.close();
          peerConnection.dispose();
        } catch (Exception ex){
          ex.printStackTrace();
        }
        Log.d(TAG, "clearPeerConnection:" + peerConnection.toString());
    }
    peerConnections.clear();
  }

  // hungup表明开始断开整个流程。
  public void hangup() {
    // peerConnectionConnected is cleared on every call, but the teardown below runs only once for
    // this instance.
    peerConnectionConnected = false;
    if (isHangup == false) {
      isHangup = true;
      try {
        // The steps run in order: signalling hangup, closing connections, leaving the room, then
        // local media. Each risky step catches its own exception so later steps still run.
        getSignallingChannel().hangup();
      } catch (Exception ex){
        ex.printStackTrace();
      }
      clearPeerConnections();
      try {
        roomClient.leaveRoom();
      } catch (Exception ex){
        ex.printStackTrace();
      }
      // Local tracks are detached from the stream and all media references are dropped; of these,
      // only the video source is explicitly stopped.
      if (mediaStream != null) {
        if (localVideoTrack != null) {
          mediaStream.removeTrack(localVideoTrack);
        }
        if (localAudioTrack != null) {
          mediaStream.removeTrack(localAudioTrack);
        }
        mediaStream = null;
      }
      if (videoCapturer != null) {
        videoCapturer = null;
      }
      if (localVideoTrack != null) {
        localVideoTrack = null;
      }
      if (audioSource != null) {
        audioSource = null;
      }
      if (localAudioTrack != null) {
        localAudioTrack = null;
      }
      if (videoSource != null) {
        try {
          videoSource.stop();
        } catch (Exception ex){
          ex.printStackTrace();
        }
        videoSource = null;
      }
      if (factory != null) {
        factory = null;
      }
      peerConnectionFactoryOptions = null;

      // Cleared last so teardown can finish. After this, setState and all callbacks report
      // nothing.
      onAppClientEvents = null;
    }
  }

  /**
   * Notifies the listener only when the state actually changes and a listener is still attached.
   */
  public void setState(WebRTCAppClientState state) {
    if (this.state != state) {
      this.state = state;
      if(onAppClientEvents != null) {
        onAppClientEvents.onChangeAppClientState(state);
      }
    }
  }

  public boolean isAccepted() {
    return isAccepted;
  }

  // 预连接模式 客人需要调用answering
  public void answering() {
    // Runs at most once. If registration has not happened yet, the REGISTERED handler flushes
    // candidates later because isAnswering is then true.
    if (!isAnswering) {
      isAnswering = true;
      isAccepted = true;
      if (state == WebRTCAppClientState.REGISTERED || state == WebRTCAppClientState.CONNECTED) {
        setOrSendICECandidate();
      }
    }
  }

  public boolean isSupportPreConnect() {
    // True only when at least one connection exists and every connected client id has sent
    // preConnect. For example, with connections to A and B where only A sent preConnect, the
    // result is false.
    if (supportPreConnect.size() == 0 || peerConnections.size() == 0) {
      return false;
    }
    Set<String> keys = peerConnections.keySet();
    for (String key : keys) {
      if (!supportPreConnect.containsKey(key)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Has no effect before createLocalMediaStream or after hangup, when there is no local audio
   * track.
   */
  public void setAudioEnabled(boolean enable) {
    if (localAudioTrack != null) {
      localAudioTrack.setEnabled(enable);
    }
  }

  public boolean isVideoEnabled() {
    return videoEnabled;
  }

  public void setVideoEnabled(boolean state) {
    // Only affects later decisions: whether createLocalMediaStream adds a camera track and whether
    // a callee offers at registration or at answering.
    this.videoEnabled = state;
  }

  public void startVideoSource() {
    // Restarts only a source that this class stopped; calling it twice in a row does nothing the
    // second time.
    if (videoSource != null && videoSourceStopped) {
      videoSource.restart();
      videoSourceStopped = false;
    }
  }

  public void stopVideoSource() {
    if (videoSource != null && !videoSourceStopped) {
      videoSource.stop();
      videoSourceStopped = true;
    }
  }

  public int getNumberOfCameras() {
    return numberOfCameras;
  }

  public Boolean getCaller() {
    return isCaller;
  }

  public void setCaller(Boolean caller) {
    isCaller = caller;
  }

  public void switchCamera() {
    // Needs video on, at least two cameras and an open capturer; otherwise it only logs an error.
    if (!videoCallEnabled || numberOfCameras < 2 || videoCapturer == null) {
      Log.e(TAG, "Failed to switch camera. Video: " + videoCallEnabled + ". Number of cameras: " + numberOfCameras);
      return;
    }

    videoCapturer.switchCamera(null);
  }

  public void switchMuteRecord() {
    if (localAudioTrack != null) {
      // Flips the current enabled flag on the local audio track, so repeated calls alternate
      // between mute and unmute.
      boolean enable = !localAudioTrack.enabled();
      localAudioTrack.setEnabled(enable);
    }
  }

  // 配置WebRTC的音频处理
  private void webRecInit() {
    // 强制使用WebRTC中APM的回音消除方法
    WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
    // 强制使用WebRTC中APM的噪音消除方法
    WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
    // 强制使用WebRTC中APM的自动增益控制
    WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);

    // 使用WebRTC内置的回音消除方法替换系统提供的方法
    WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler();

    // 使用WebRTC内置的自动增益控制方法替换系统提供的方法
    WebRtcAudioUtils.useWebRtcBasedAutomaticGainControl();

    // 使用WebRTC内置的噪声消除方法替换系统提供的方法
    WebRtcAudioUtils.useWebRtcBasedNoiseSuppressor();
  }

  // media constraints
  private void createMediaConstraintsInternal() {
    // Create peer connection constraints.
    if (pcConstraints == null) {
      // The whole block runs once per instance, because pcConstraints stays non-null afterwards;
      // the camera count and video flag are also fixed at that point.
      pcConstraints = new MediaConstraints();
      // Enable DTLS.
      pcConstraints.optional.add(
              new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));

      // Check if there is a camera on device and disable video call if not.
      numberOfCameras = CameraEnumerationAndroid.getDeviceCount();

      // A device with no cameras turns video off for the rest of this instance. This also changes
      // the SDP constraints and the codec rewrites in getSessionDescription.
      if (numberOfCameras == 0) {
        videoCallEnabled = false;
      }

      // Create video constraints if video call is enabled.
      if (videoCallEnabled) {
        videoConstraints = new MediaConstraints();
        int videoWidth = peerConnectionParameters.videoWidth;
        int videoHeight = peerConnectionParameters.videoHeight;

        // If video resolution is not specified, default to HD when a HW encoder exists.
        if ((videoWidth == 0 || videoHeight == 0)
                && peerConnectionParameters.videoCodecHwAcceleration
                && MediaCodecVideoEncoder.isVp8HwSupported()) {
          videoWidth = HD_VIDEO_WIDTH;
          videoHeight = HD_VIDEO_HEIGHT;
        }

        // Add video resolution constraints.
        if (videoWidth > 0 && videoHeight > 0) {
          // For example, a 640x480 request yields minWidth 640 and minHeight 480 with both max
          // values at 1280. A 0 size without the hardware default adds no resolution constraints
          // at all.
          videoWidth = Math.min(videoWidth, MAX_VIDEO_WIDTH);
          videoHeight = Math.min(videoHeight, MAX_VIDEO_HEIGHT);
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                  MIN_VIDEO_WIDTH_CONSTRAINT, Integer.toString(videoWidth)));
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                  MAX_VIDEO_WIDTH_CONSTRAINT, Integer.toString(MAX_VIDEO_WIDTH)));
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                  MIN_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(videoHeight)));
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                  MAX_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(MAX_VIDEO_HEIGHT)));
        }

        // Add fps constraints.
        int videoFps = peerConnectionParameters.videoFps;
        if (videoFps > 0) {
          // For example, a configured 60 fps becomes maxFrameRate 30 with minFrameRate 8; 0 or
          // less adds no fps constraints.
          videoFps = Math.min(videoFps, MAX_VIDEO_FPS);
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                  MIN_VIDEO_FPS_CONSTRAINT, Integer.toString(8)));
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                  MAX_VIDEO_FPS_CONSTRAINT, Integer.toString(videoFps)));
        }
      }

      // Create audio constraints.
      audioConstraints = new MediaConstraints();
      // Requests echo cancellation, gain control, noise suppression and the high-pass filter as
      // mandatory audio constraints.
      audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
      audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
      audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
      audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));

      // Create SDP constraints.
      sdpMediaConstraints = new MediaConstraints();
      // Audio is always offered for receiving; video reception follows videoCallEnabled after the
      // camera check above.
      sdpMediaConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
      if (videoCallEnabled) {
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
      } else {
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
      }
    }
  }

  /**
   * Runs at most once while a stream exists and needs the factory. It always adds an audio track,
   * and adds a camera track only when both video flags are on. The front camera is preferred only
   * when there is more than one camera.
   */
  public void createLocalMediaStream() {

    if (mediaStream != null || factory == null) {
      return;
    }

    // 强制打开初始化时localAudioTrack需要的几个对象的配置
    webRecInit();
    createMediaConstraintsInternal();

    mediaStream = factory.createLocalMediaStream("ARDAMS");

    // 创建并加入本地音轨
    mediaStream.addTrack(createAudioTrack());

    if (videoCallEnabled && videoEnabled) {
      String cameraDeviceName = CameraEnumerationAndroid.getDeviceName(0);
      String frontCameraDeviceName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();
      if (numberOfCameras > 1 && frontCameraDeviceName != null) {
        cameraDeviceName = frontCameraDeviceName;
      }
      // If the capturer cannot be created, an error is reported and the stream continues with
      // audio only.
      videoCapturer = VideoCapturerAndroid.create(cameraDeviceName);

      if (videoCapturer == null && onAppClientEvents != null) {
        onAppClientEvents.onError("Failed to open camera");
      }

      if (videoCapturer != null) {
        // 加入本地视轨
        mediaStream.addTrack(createVideoTrack(videoCapturer));
      }
    }

  }

  private void createPeerConnectionFactory() {
    // The options are kept across calls, so a later rebuild reuses the same network mask.
    if (peerConnectionFactoryOptions == null) {
      peerConnectionFactoryOptions = new PeerConnectionFactory.Options();
      // 不忽略任何网络接口
      peerConnectionFactoryOptions.networkIgnoreMask = 0;
    }
    createPeerConnectionFactoryInternal();
  }

  // peerconnection
  private void createPeerConnectionFactoryInternal() {
    // 强制打开WebRTC的音频处理
    webRecInit();

    // Field trials are set once, either to the VP9 trial or to null. The H264 and iSAC preferences
    // are then worked out from the parameters. A failed global initialisation is reported, but the
    // factory is still created.
    Log.d(TAG, "Create peer connection factory Use video: " + peerConnectionParameters.videoCallEnabled);

    boolean fieldTrialsInitialized = false;

    if (videoCallEnabled && peerConnectionParameters.videoCodec != null) {
      if (peerConnectionParameters.videoCodec.equals(VIDEO_CODEC_VP9)) {
        fieldTrialsInitialized = true;
        PeerConnectionFactory.initializeFieldTrials(FIELD_TRIAL_VP9);
      }
    }

    if (!fieldTrialsInitialized) {
      PeerConnectionFactory.initializeFieldTrials(null);
    }

    // Check preferred video codec.
    preferH264 = false;
    if (videoCallEnabled && peerConnectionParameters.videoCodec != null) {
      if (peerConnectionParameters.videoCodec.equals(VIDEO_CODEC_H264)) {
        preferH264 = true;
      }
    }

    // Check if ISAC is used by default.
    preferIsac = false;
    if (peerConnectionParameters.audioCodec != null
            && peerConnectionParameters.audioCodec.equals(AUDIO_CODEC_ISAC)) {
      preferIsac = true;
    }

    if (!PeerConnectionFactory.initializeAndroidGlobals(
            context, true, true, peerConnectionParameters.videoCodecHwAcceleration)) {
      if (onAppClientEvents != null) {
        onAppClientEvents.onError("PeerConnectionFactory Failed to initializeAndroidGlobals");
      }
    }
    factory = new PeerConnectionFactory();
    if (peerConnectionFactoryOptions != null) {
      Log.d(TAG, "Factory networkIgnoreMask option: " + peerConnectionFactoryOptions.networkIgnoreMask);
      factory.setOptions(peerConnectionFactoryOptions);
    }
  }

  /**
   * If the object is garbage-collected, any remaining connections are closed and disposed; errors
   * from either step are only printed.
   */
  @Override
  protected void finalize() {
    try {
      super.finalize();
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
    try {
      clearPeerConnections();
    } catch (Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Returns null without a factory. pcConstraints is dereferenced for logging, so the media
   * constraints must already exist. The local stream is attached to every new connection.
   */
  private PeerConnection createPeerConnectionInternal(String clientId) {
    if (factory == null) {
      Log.e(TAG, "PeerConnection factory is not created");
      return null;
    }

    final PeerConnectionObserverImpl pcoImpl = new PeerConnectionObserverImpl();

    Log.d(TAG, "PCConstraints: " + pcConstraints.toString());

    if (videoConstraints != null) {
      Log.d(TAG, "VideoConstraints: " + videoConstraints.toString());
    }

    PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(getIceServers());

    // TCP candidates are only useful when connecting to a server that supports
    // ICE-TCP. 关闭TCP
    rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

    // 使用PeerConnectionFactory 生成PeerConnection，并设置常用的参数
    PeerConnection peerConnection = this.factory.createPeerConnection(rtcConfig, pcConstraints,
            pcoImpl);

    // Wires the observer to its connection and client id only after creation; see the observer's
    // note about early callbacks.
    pcoImpl.connection = peerConnection;
    pcoImpl.clientId = clientId;

    // 将音轨视轨添加到peerConnection中
    peerConnection.addStream(mediaStream);

    return peerConnection;
  }

  private List<PeerConnection.IceServer> getIceServers() {
    // Built from the current room information the first time it is needed. If the room lists no
    // servers, the list stays empty and is rebuilt on the next call.
    if (iceServers == null) {
      iceServers = new ArrayList<>();
    }
    if (iceServers.size() == 0) {
      List<WebRTCRoomInformation.ICEServer> servers = getSignallingChannel().getRoomInfo().getIceServers();
      for (WebRTCRoomInformation.ICEServer server : servers) {
        iceServers.add(new PeerConnection.IceServer(server.getUri(), server.getUser(), server.getPass()));
      }
    }
    return iceServers;
  }

  // audio
  private AudioTrack createAudioTrack() {
    audioSource = factory.createAudioSource(audioConstraints);
    localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
    // Local audio starts enabled only for the caller. A callee stays muted until it answers, or
    // until ICE connects with a peer that never sent preConnect.
    localAudioTrack.setEnabled(isCaller);
    return localAudioTrack;
  }

  // video
  private VideoTrack createVideoTrack(VideoCapturerAndroid capturer) {
    // Marks the source as running and hands the local track to the app for preview.
    videoSource = factory.createVideoSource(capturer, videoConstraints);
    localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
    // 设置视轨可播放
    localVideoTrack.setEnabled(true);

    if (onAppClientEvents != null) {
      onAppClientEvents.onReceiveLocalVideoTrack(localVideoTrack);
    }

    videoSourceStopped = false;
    return localVideoTrack;
  }


  /**
   * Other ids that share this client's prefix before "_" count as the same device and are dropped
   * from the room. When answering, every other id is sent accept. Only the last dropped id is
   * removed from the local set.
   */
  private void dropOtherClient() {
    String clientToDrop = null;
    for (String anotherClientId : clients) {
      if (!anotherClientId.equals(clientId)) {
        String[] array = anotherClientId.split("_");
        // Client ids are treated as "<prefix>_...". If our own id starts with the other id's
        // prefix plus "_", it is the same device and gets dropped. For example, own
        // "dev1_abc" drops "dev1_xyz".
        if (clientId.startsWith(array[0] + "_")) {
          //找到了同设备。应该剔除对方
          getSignallingChannel().drop(anotherClientId);
          clientToDrop = anotherClientId;
        } else {
          if (isAnswering) {
            getSignallingChannel().sendCustomMessage(WebRTCAppClient.CUSTOM_MESSAGE_ACCEPT, anotherClientId);
          }
        }
      }
    }

    //移除被剔除的客户端
    if (clientToDrop != null) {
      clients.remove(clientToDrop);
    }
  }

  // 发送缓存的candidate给相应的Peer
  private void sendICECandidates() {
    // Each candidate's client id is turned into a connection and back into an id. This may create
    // a connection, and it sends to an empty id if no connection can be made.
    for (WebRTCSignallingMessageICECandidate wsicm : waitForSendICECandidates) {
      PeerConnection pc = peerConnectionForClient(wsicm.getClientId());
      getSignallingChannel().sendSignallingMessage(wsicm, clientIdByPeerConnection(pc));
    }
    waitForSendICECandidates.clear();
  }

  // 发送offer给相应的Peer
  private void sendOfferToClient(String clientId) {
    // The offer is sent later, from SdpObserverImpl.onSetSuccess, once it has been set locally.
    PeerConnection pc = peerConnectionForClient(clientId);
    if (pc != null) {
      pc.createOffer(new SdpObserverImpl(pc), sdpMediaConstraints);
    }
  }

  private void sendOfferToClients() {
    // Skips this client and any id sharing its prefix. For example, own id "dev1_abc" skips
    // "dev1_xyz" but offers to "dev2_q". Nothing happens before the client list arrives.
    if (clients == null) {
      return;
    }

    for (String anotherClientId : clients) {
      if (!anotherClientId.equals(clientId)) {
        String[] array = anotherClientId.split("_");
        if (!clientId.startsWith(array[0] + "_")) {
          sendOfferToClient(anotherClientId);
        }
      }
    }
  }

  // 把缓存的candidate设置到相应的连接
  private void setICECandidates() {
    // Creates a connection for a client if none exists yet, and clears the queue even when a
    // connection could not be created.
    for (WebRTCSignallingMessageICECandidate wsice : waitForSetICECandidates) {
      PeerConnection pc = peerConnectionForClient(wsice.getClientId());
      if (pc != null) {
        pc.addIceCandidate(wsice.getCandidate());
      }
    }
    waitForSetICECandidates.clear();
  }

  private void setOrSendICECandidate() {
    // After answering, local audio is unmuted. Offers go out if video is on, and other devices of
    // the same user are dropped. Both candidate queues are then flushed in every case.
    if (isAnswering) {
      //回答接听，打开声音
      if (localAudioTrack != null) {
        localAudioTrack.setEnabled(true);
      }
      if (videoEnabled) {
        sendOfferToClients();
      }
      //接听后应该把剩余的人都删除
      dropOtherClient();
    }
    setICECandidates();
    sendICECandidates();
  }

  /**
   * The remote SDP is rewritten like the local one. The same observer handles both the remote set
   * and, on the caller, the answer created right after it.
   */
  private void setRemoteDescription(PeerConnection peerConnection, SessionDescription sdp) {
    if (peerConnection != null) {
      // 按偏好格式修改sdp
      String sdpString = getSessionDescription(sdp.description);

      SessionDescription sdpRemote = new SessionDescription(sdp.type, sdpString);

      SdpObserverImpl observer = new SdpObserverImpl(peerConnection);

      peerConnection.setRemoteDescription(observer, sdpRemote);

      if (isCaller) {
        peerConnection.createAnswer(observer, sdpMediaConstraints);
      }
    }
  }

  /**
   * The steps run in order: prefer iSAC, prefer H264 (video only), start bitrate for VP8, VP9 and
   * H264, then audio bitrate for iSAC or opus. For example, audioStartBitrate 32 with opus adds
   * maxaveragebitrate=32000. Finally "UDP/TLS/RTP/SAVPF" becomes "RTP/SAVPF".
   */
  private String getSessionDescription(String sdpString) {
    // 根据配置的格式来修改sdp
    String sdpDescription = sdpString;
    if (preferIsac) {
      sdpDescription = preferCodec(sdpDescription, AUDIO_CODEC_ISAC, true);
    }
    if (videoCallEnabled && preferH264) {
      sdpDescription = preferCodec(sdpDescription, VIDEO_CODEC_H264, false);
    }
    if (videoCallEnabled && peerConnectionParameters.videoStartBitrate > 0) {
      sdpDescription = setStartBitrate(VIDEO_CODEC_VP8, true,
              sdpDescription, peerConnectionParameters.videoStartBitrate);
      sdpDescription = setStartBitrate(VIDEO_CODEC_VP9, true,
              sdpDescription, peerConnectionParameters.videoStartBitrate);
      sdpDescription = setStartBitrate(VIDEO_CODEC_H264, true,
              sdpDescription, peerConnectionParameters.videoStartBitrate);
    }
    if (peerConnectionParameters.audioStartBitrate > 0) {
      String codec = preferIsac ? AUDIO_CODEC_ISAC : AUDIO_CODEC_OPUS;
      sdpDescription = setStartBitrate(codec, false,
              sdpDescription, peerConnectionParameters.audioStartBitrate);
    }
    // 去掉 UDP/TLS/ 前缀
    String replaceString = "UDP\\/TLS\\/";
    sdpDescription = sdpDescription.replaceAll(replaceString, "");
    return sdpDescription;
  }

  // 把指定的编解码器设为首选。
  private static String preferCodec(String sdp, String codec, boolean isAudio) {
    // The scan stops once both the first matching m= line and the first matching rtpmap are found;
    // if either is missing, the SDP is returned unchanged. For example, "m=video 9 RTP/SAVPF 100
    // 101 107" with "a=rtpmap:107 H264/90000" becomes "m=video 9 RTP/SAVPF 107 100 101".
    String[] lines = sdp.split("\r\n");
    int mLineIndex = -1;
    String codecRtpMap = null;
    // a=rtpmap:<payload type> <encoding name>/<clock rate>
    // [/<encoding parameters>]
    String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
    Pattern codecPattern = Pattern.compile(regex);
    String mediaDescription = "m=video ";
    if (isAudio) {
      mediaDescription = "m=audio ";
    }
    for (int i = 0; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); i++) {
      if (lines[i].startsWith(mediaDescription)) {
        mLineIndex = i;
        continue;
      }
      Matcher codecMatcher = codecPattern.matcher(lines[i]);
      if (codecMatcher.matches()) {
        codecRtpMap = codecMatcher.group(1);
      }
    }
    if (mLineIndex == -1) {
      Log.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
      return sdp;
    }

    if (codecRtpMap == null) {
      return sdp;
    }

    Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at " + lines[mLineIndex]);

    String[] origLineParts = lines[mLineIndex].split(" ");
    // An m= line with fewer than four fields is only logged, but the lines are still joined again
    // below.
    if (origLineParts.length > 3) {
      StringBuilder newMLine = new StringBuilder();
      int origPartIndex = 0;
      // 形式为 m=<media> <port> <proto> <fmt> ...
      newMLine.append(origLineParts[origPartIndex++]).append(" ");
      newMLine.append(origLineParts[origPartIndex++]).append(" ");
      newMLine.append(origLineParts[origPartIndex++]).append(" ");
      newMLine.append(codecRtpMap);
      // 继续m line剩余部分，但是将排除codecRtpMap
      for (; origPartIndex < origLineParts.length; origPartIndex++) {
        if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
          newMLine.append(" ").append(origLineParts[origPartIndex]);
        }
      }

      lines[mLineIndex] = newMLine.toString();
      Log.d(TAG, "Change media description: " + lines[mLineIndex]);
    } else {
      Log.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
    }
    // Every line, including the last, is followed by CRLF, so the result always ends with a line
    // break.
    StringBuilder newSdpDescription = new StringBuilder();
    // 重新拼接各行
    for (String line : lines) {
      newSdpDescription.append(line).append("\r\n");
    }
    return newSdpDescription.toString();
  }

  // 设置编解码器的开始比特率。如果没有该编解码器的fmtp行，则新建一行。
  private static String setStartBitrate(
          String codec, boolean isVideoCodec, String sdp, int bitrateKbps) {
    // Uses the first rtpmap for the codec. If an fmtp line for that payload with a key=value pair
    // exists, the parameter is appended to it; otherwise a new fmtp line is inserted right after
    // the rtpmap. For example, VP8 on payload 100 at 1000 kbps with no fmtp gains "a=fmtp:100
    // x-google-start-bitrate=1000".
    String[] lines = sdp.split("\r\n");
    int rtpmapIndex = -1;
    boolean sdpFormatUpdated = false;
    String codecRtpMap = null;
    // 搜索形如
    // 'a=rtpmap:<payload type> <encoding name>/<clock rate>
    String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
    Pattern codecPattern = Pattern.compile(regex);
    for (int i = 0; i < lines.length; i++) {
      Matcher codecMatcher = codecPattern.matcher(lines[i]);
      if (codecMatcher.matches()) {
        codecRtpMap = codecMatcher.group(1);
        rtpmapIndex = i;
        break;
      }
    }
    if (codecRtpMap == null) {
      Log.w(TAG, "No rtpmap for " + codec + " codec");
      return sdp;
    }
    Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + " at " + lines[rtpmapIndex]);
    //检查是否已经有该编解码器的fmtp行。
    regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
    Pattern codecFmtpPattern = Pattern.compile(regex);
    for (int i = 0; i < lines.length; i++) {
      Matcher codecFmtpMatcher = codecFmtpPattern.matcher(lines[i]);
      if (codecFmtpMatcher.matches()) {
        Log.d(TAG, "Found " + codec + " " + lines[i]);
        if (isVideoCodec) {
          // For example, an existing "a=fmtp:111 minptime=10" for opus at 32 kbps becomes
          // "a=fmtp:111 minptime=10; maxaveragebitrate=32000".
          lines[i] += "; " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
        } else {
          lines[i] += "; " + AUDIO_CODEC_PARAM_BITRATE + "=" + (bitrateKbps * 1000);
        }
        Log.d(TAG, "Update remote SDP line: " + lines[i]);
        sdpFormatUpdated = true;
        break;
      }
    }
    StringBuilder newSdpDescription = new StringBuilder();
    for (int i = 0; i < lines.length; i++) {
      newSdpDescription.append(lines[i]).append("\r\n");
      // The new fmtp line is added only if no existing line was updated, and it is placed directly
      // after the codec's rtpmap.
      if (!sdpFormatUpdated && i == rtpmapIndex) {
        String bitrateSet;
        if (isVideoCodec) {
          bitrateSet = "a=fmtp:" + codecRtpMap + " " + VIDEO_CODEC_PARAM_START_BITRATE
                  + "=" + bitrateKbps;
        } else {
          bitrateSet = "a=fmtp:" + codecRtpMap + " " + AUDIO_CODEC_PARAM_BITRATE
                  + "=" + (bitrateKbps * 1000);
        }
        newSdpDescription.append(bitrateSet).append("\r\n");
      }

    }
    return newSdpDescription.toString();
  }
}
