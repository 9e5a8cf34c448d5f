/*
 * Wraps one TextToSpeech instance for an engine object named by handle. Init creates it and
 * attaches the progress listener; every other method dereferences tts, so it relies on Init having
 * returned true and on Exit not having run yet. The engine's event name doubles as the utterance
 * id, so onDone needs no table to know what to report.
 */
package com.ralvetro;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Locale;

/**
 * Text to speech over Android's TextToSpeech. Each text is spoken with its engine event as the
 * utterance id, and once spoken the engine gets that event, module "tts", with the handle.
 */
public class NLK_TTS implements TextToSpeech.OnInitListener {

	private RalveTroActivity main;
	private long handle;
	private TextToSpeech tts;

	public NLK_TTS(RalveTroActivity _main, long _handle) {
		main = _main;
		handle = _handle;
	}

	public boolean Init() {
		try {
			tts = new TextToSpeech(main, this);
		} catch (Exception e) {
			RalveTroActivity.DebugLog("NLK_TTS :: Init error:" + e.getMessage());
			return false;
		}
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				// Data is empty because the event name is itself the result; errors only log and
				// never reach the engine.
				main.DoEvent("tts", utteranceId, "", handle);
			}

			@Override
			public void onError(String utteranceId) {
				RalveTroActivity.DebugLog("NLK_TTS :: error speaking " + utteranceId);
			}
		});
		return true;
	}

	public void onInit(int status) {
		RalveTroActivity.DebugLog("NLK_TTS :: onInit status:" + String.valueOf(status));
	}

	public void Exit() {
		tts.shutdown();
		tts = null;
	}

	public void Play(String text, String event, boolean flush) {
		// QUEUE_FLUSH drops whatever is still queued or speaking, QUEUE_ADD appends; the null
		// Bundle passes no extra parameters.
		tts.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, event);
	}

	public void Stop() {
		tts.stop();
	}

	public void setPitch(float pitch) {
		tts.setPitch(pitch);
	}

	public void setSpeed(float speed) {
		tts.setSpeechRate(speed);
	}

	/** TextToSpeech has no variance, so this changes nothing. */
	public void setVariance(float variance) {
	}

	/** Picks the installed voice of that name; an unknown name leaves the voice as it was. */
	public void setVoice(String name) {
		// getVoices may give null when no voices are known; the loop keeps going after a match, so
		// if two voices share a name the last one wins.
		if (tts.getVoices() != null)
			for (Voice voice : tts.getVoices())
				if (voice.getName().equals(name))
					tts.setVoice(voice);
	}

	public void setLanguage(String lang) {
		// lang is read as a BCP 47 tag such as en-US; setLanguage's result code is ignored.
		tts.setLanguage(Locale.forLanguageTag(lang));
	}
}
