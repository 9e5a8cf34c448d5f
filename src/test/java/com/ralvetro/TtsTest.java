/*
 * Checks the activity's text-to-speech calls against Robolectric's TextToSpeech shadow: a handle
 * from TTS_New is initialized, played, stopped and shut down, and its pitch, speed, voice and
 * language reach the speech engine. Each utterance is expected to come back to the engine as a tts
 * event with the id given to TTS_Play and the number given to TTS_New.
 */
package com.ralvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

public class TtsTest extends Host {

	@Test
	public void speaksQueuesAndTellsTheEngineWhenSpoken() {
		start();
		NLK_TTS tts = act.TTS_New(9);
		assertTrue(act.TTS_Init(tts));
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The boolean picks the queue mode: true flushes what is queued, false adds after it.
		act.TTS_Play(tts, "hello", "SAID", true);
		assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(speech).getQueueMode());
		act.TTS_Play(tts, "again", "SAID2", false);
		assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(speech).getQueueMode());
		assertEquals(Arrays.asList("hello", "again"), shadowOf(speech).getSpokenTextList());
		assertEquals(Arrays.asList("event tts SAID  9", "event tts SAID2  9"), frame("event tts"));
		act.TTS_Stop(tts);
		assertTrue(shadowOf(speech).isStopped());
		act.TTS_Exit(tts);
		assertTrue(shadowOf(speech).isShutdown());
	}

	@Test
	public void pitchSpeedVoiceAndLanguageReachTheSpeechEngine() throws Exception {
		start();
		Voice robot = new Voice("robot", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);
		ShadowTextToSpeech.addVoice(robot);
		NLK_TTS tts = act.TTS_New(1);
		act.TTS_Init(tts);
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		act.TTS_SetPitch(tts, 1.5f);
		act.TTS_SetSpeed(tts, 0.5f);
		act.TTS_SetVariance(tts, 2f);
		// Reads the private mParams bundle of TextToSpeech by reflection; pitch 1.5 and speed 0.5
		// are expected there as 150 and 50, each factor times 100.
		java.lang.reflect.Field params = TextToSpeech.class.getDeclaredField("mParams");
		params.setAccessible(true);
		Bundle set = (Bundle) params.get(speech);
		assertEquals(150, set.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
		assertEquals(50, set.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		act.TTS_SetVoice(tts, "robot");
		// An unknown voice name is expected to leave the earlier voice in place.
		act.TTS_SetVoice(tts, "nobody");
		assertEquals(robot, shadowOf(speech).getCurrentVoice());
		act.TTS_SetLanguage(tts, "fr-FR");
		assertEquals(Locale.FRANCE, shadowOf(speech).getCurrentLanguage());
	}
}
