/*
 * Captures 8000 Hz mono 16-bit microphone audio and hands it to a SpeexEncoder running on its own
 * thread, reporting events through a handler. start() builds the encoder and an AudioRecord, with
 * gain control and noise suppression where available; the caller then sets recording true and runs
 * run() on a thread. run() reads 160-sample frames, amplifies them, tracks peaks for level reports
 * and queues whole frames, and the encoder thread starts with the first of them. When recording
 * turns false, message 4 stops capture and lets the encoder drain, and the encoder's finish yields
 * stopped, silence or error.
 */
package com.beltatra.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.beltatra.utils.Logger2;

@SuppressWarnings("resource")

final public class AudioRecorder implements Runnable
{
	private static final int frequency = 8000;
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	public interface RecordListener
	{
		public void onStarted();

		public void onLevel(float level,long duration);

		public void onStopped();

		public void onError();

		public void onSilence();
	}

	public RecordListener listener = null;
	private RecordListener getListener()
	{
		return listener;
	}
	private void setListener(RecordListener value)
	{
		listener = value;
	}

	long durationMs = 0;
	float currentLevel = 0;
	float maxLevel = 0;
	
	private volatile boolean recording;
	private final Object lock=new Object();
	private AudioRecord audioRecord;
	private String path=null;
	private Thread encoderThread;
	private SpeexEncoder encoder;

	/**
	 * Runs on the thread that created the recorder, so listener calls land there and never on the
	 * capture or encoder thread.
	 */
	private final Handler handler=new Handler(new Handler.Callback(){   
		@Override
		public final boolean handleMessage(Message message)
		{
			switch (message.what)
			{
			case 1:
				if(listener!=null) listener.onStarted();
				break;
			case 2:
				if(listener!=null) listener.onLevel(currentLevel,durationMs);	
				break;
			case 3:
				handler.postDelayed(new Runnable(){ public void run(){if(listener!=null) listener.onStopped();}}, 100L);	
				break;
			case 4:
                stopRecording();
				break;
			case 5:
				handler.postDelayed(new Runnable(){ public void run(){if(listener!=null) listener.onError();}}, 100L);
				break;
			case 6:
				if(listener!=null) listener.onSilence();	
				break;
			}
			return false;		
		}	
	});


	public AudioRecorder(String aPath)
	{
		this.path = aPath;
	}
	public void start()
	{
		encoder=new SpeexEncoder(path);
		silent=false;
		encoder.listener = new SpeexEncoder.EncodeListener()
		{
			@Override
			public final void onFinished()
			{
				// Called on the encoder thread after the file is closed; silent chooses the
				// silence event over stopped.
				recording=false;							
				Message message=new Message();
				message.what=silent ? 6 : 3;
				handler.sendMessage(message);
			}			

			@Override
			public final void onError()
			{
				recording=false;
				Message message=new Message();
				message.what=5;
				handler.sendMessage(message);
			}
		};
		encoderThread = new Thread(encoder);
		encoderThread.setPriority(Thread.NORM_PRIORITY + 5);
		// true keeps the encoder waiting on an empty queue; stopRecording sets it false once
		// capture ends.
		this.encoder.setStopRequested(true);		

		int samples;	
		// The read buffer is this multiple of the device minimum, with a floor of 640.
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN){ samples = 20;}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {samples = 15;}
		else { samples = 10; }
		bufferSize = samples * AudioRecord.getMinBufferSize(frequency,AudioFormat.CHANNEL_IN_MONO,audioEncoding);
		if (bufferSize<640) bufferSize = 640;
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, frequency,AudioFormat.CHANNEL_IN_MONO,audioEncoding,bufferSize);
		agcEnabled = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			if (AutomaticGainControl.isAvailable())
			{
				agc = AutomaticGainControl.create(audioRecord.getAudioSessionId());
				agc.setEnabled(true);
				agcEnabled = agc.getEnabled();
			}
			if (NoiseSuppressor.isAvailable())
			{
				ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
				ns.setEnabled(true);
			}
		}

	}

	/**
	 * Reached through message 4 on the handler thread; setting the flag false lets the encoder
	 * write what is queued, close the file and report.
	 */
	private void stopRecording()
	{

		audioRecord.stop();
		audioRecord.release();
		releaseEffects();
		this.encoder.setStopRequested(false);
		

	}

	private void releaseEffects()
	{
		if (agc != null) { agc.release(); agc = null; }
		if (ns != null) { ns.release(); ns = null; }
	}

	private int bufferSize = 0;
 	@Override
	public final void run()
	{
 		Message mst=new Message();
		mst.what=1;
		handler.sendMessage(mst);

		short samples[] = new short[bufferSize];
		try
		{
			audioRecord.startRecording();
		}
		catch (Exception e)
		{
			recording=false;
			audioRecord.release();
			releaseEffects();
			Message msp=new Message();
			msp.what=5;
			handler.sendMessage(msp);							
			return ;
		}
		int recordingState=audioRecord.getRecordingState();
		if (recordingState==AudioRecord.RECORDSTATE_RECORDING)
		{
             android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			long startTime = SystemClock.elapsedRealtime();

			int pos = 0;
			int count = 0;
			float maxFrame = 0;
			int frameList = 0;
            maxLevel = 0;
			while (recording)
			{
				// move the samples left over from the previous pass to the front
				if(pos>0)
				{
					// count is what was queued on the last pass and pos is what was left after it.
					System.arraycopy(samples, count, samples, 0, pos);
					Logger2.d();
				}

				while (pos < 160 && recording)
				{
					// read gives a count of shorts or a negative code; a result at or below zero
					// ends capture, because pos then stays under 160 and the check below breaks
					// out of the loop.
					int bytesRead = audioRecord.read(samples, pos, 1280 - pos);
					pos += bytesRead;
					if ((bytesRead == AudioRecord.ERROR_INVALID_OPERATION) || (bytesRead == AudioRecord.ERROR_BAD_VALUE) || (bytesRead <= 0))
					{
						break;
					}	
				}

				if (pos < 160)break;

				// only whole 160-sample frames are handed to the encoder
				count = 0;
				// Splits off whole frames: pos 1000 gives count 960, with 40 left for the next
				// pass.
				while (pos >= 160)
				{
					count += 160;
					pos -= 160;
				}
				Logger2.d();

				frameList++;
                float amplification = agcEnabled ? 1.3f : 1.5f;
				// Samples are scaled and clamped: 30000 * 1.5 = 45000 becomes 32767, and -30000
				// becomes -32768. maxFrame keeps the peak since the last report, and maxLevel
				// keeps the peak of the whole capture.
				for (int i = 0; i < count; i++)
				{
					if (samples[i] > 0)
					{
						samples[i] = (short) Math.min((int)(samples[i] * amplification), Short.MAX_VALUE);
					}
					else
					{
						samples[i] = (short) Math.max((int)(samples[i] * amplification), Short.MIN_VALUE);
					}
					float frame = Math.abs(samples[i]);
					if (frame > maxFrame)
					{
						maxFrame = frame;
					}
					if (frame>maxLevel)
					{
						maxLevel = frame;
					}
				}

				// Reports on passes 2, 4, 6 and so on with the peak of the last two passes; these
				// fields are read later on the handler thread.
				if (frameList > 1 && frameList % 2 == 0)
				{
                    currentLevel = maxFrame;
					durationMs = SystemClock.elapsedRealtime() - startTime;
					handler.obtainMessage(2).sendToTarget();

                    maxFrame = 0;
				}
				this.encoder.enqueue(samples,count);
				// The encoder thread starts with the first queued frames, so it never runs if no
				// pass completes.
				if (!encoderThread.isAlive())
				{
					encoderThread.start();
				}
			}

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

			// An all-zero capture stops the recorder and reports silence in place of the stopped
			// event: a started encoder reports it once the file is closed.
			if (maxLevel==0)
			{
				durationMs = SystemClock.elapsedRealtime() - startTime;
				if (encoderThread.isAlive())
				{
					silent = true;
				}
				else
				{
					Message msd=new Message();
					msd.what=6;
					handler.sendMessage(msd);
				}
				handler.sendEmptyMessage(4);
				return;
			}

			// The stopped event then comes from the encoder's onFinished once the queue is
			// written.
			durationMs = SystemClock.elapsedRealtime() - startTime;
			Message msn=new Message();
			msn.what=4;
			handler.sendMessage(msn);
		}
		else
		{
			recording=false;
			audioRecord.release();
			releaseEffects();
			Message msp=new Message();
			msp.what=5;
			handler.sendMessage(msp);	
		}
		return ;
    }
	
	/**
	 * Must be true before run() starts, or the loop ends at once; false ends capture after the
	 * current pass.
	 */
	public final void setRecording(boolean recording) {
		synchronized(lock) {
			this.recording=recording;
			if (this.recording) lock.notify();
		}
	}

	public final boolean isRecording() {
		synchronized (lock) {
			return recording;
		}
	}

	private boolean agcEnabled = false;
	private volatile boolean silent = false;
	private AutomaticGainControl agc;
	private NoiseSuppressor ns;

}
