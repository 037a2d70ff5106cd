/*
 * Tests call SoundBackendSoundPool and AudioPlayerWithMediaPlayer through their static methods,
 * reaching the SoundPool and MediaPlayer objects by reflection on the backends' static maps and
 * checking them through Robolectric shadows. Bad pool ids, unknown handles and missing assets are
 * answered with -1 or false. A finished player is reported to the engine by the identifier given
 * to play, recorded in NativeEngine.completedPlayers, which setUp clears.
 */
package com.hg.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.util.SparseArray;

import com.hg.android.cocos2dx.Application;
import com.hg.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	@Before
	public void setUp() {
		NativeEngine.completedPlayers.clear();
		Robolectric.buildActivity(Application.class).setup();
	}

	@Test
	public void soundPoolLoadsPlaysUnloadsAndDeletes() {
		int pool = SoundBackendSoundPool.createSoundPool(4);
		// Pool ids are positive; the pool id, not the SoundPool, is what later calls pass.
		assertTrue(pool > 0);
		int handle = SoundBackendSoundPool.loadFromAsset("beep.wav", pool);
		assertNotEquals(-1, handle);
		assertEquals(-1, SoundBackendSoundPool.loadFromAsset("missing.wav", pool));
		// pool + 1 was never created, so loading into it fails.
		assertEquals(-1, SoundBackendSoundPool.loadFromAsset("beep.wav", pool + 1));

		// sSoundPools maps each pool id to its SoundPool.
		SparseArray<SoundPool> pools = ReflectionHelpers.getStaticField(SoundBackendSoundPool.class, "sSoundPools");
		ShadowSoundPool shadow = shadowOf(pools.get(pool));
		assertEquals(1, SoundBackendSoundPool.play(pool, 2, handle, 0.5f, 0.25f));
		List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadow, "playedSounds");
		// The recorded playback shows the 2 passed to play as the priority, with no loop and rate
		// 1.
		assertEquals(new ShadowSoundPool.Playback(handle, 0.5f, 0.25f, 2, 0, 1.0f), played.get(0));
		assertEquals(-1, SoundBackendSoundPool.play(pool + 1, 2, handle, 0.5f, 0.25f));

		SoundBackendSoundPool.unload(pool, handle);
		SoundBackendSoundPool.deleteSoundPool(pool);
		// After unload and delete, the pool id is unknown, so play and load both return -1.
		assertEquals(-1, SoundBackendSoundPool.play(pool, 2, handle, 0.5f, 0.25f));
		assertEquals(-1, SoundBackendSoundPool.loadFromAsset("beep.wav", pool));
	}

	@Test
	public void mediaPlayerPlaysAndTellsTheEngineOnCompletion() {
		// Every data source reports a 1500 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1500, 0));
		assertEquals(-1, AudioPlayerWithMediaPlayer.load("missing.ogg"));
		int id = AudioPlayerWithMediaPlayer.load("beep.wav");
		// id + 1 was never loaded, so play refuses it.
		assertFalse(AudioPlayerWithMediaPlayer.play(42L, id + 1, false, 1f, 1f));
		assertTrue(AudioPlayerWithMediaPlayer.play(42L, id, false, 0.5f, 0.5f));
		// activePlayers maps each loaded id to its PlayerData, which holds the current
		// MediaPlayer.
		HashMap<Integer, AudioPlayerWithMediaPlayer.PlayerData> players =
			ReflectionHelpers.getStaticField(AudioPlayerWithMediaPlayer.class, "activePlayers");
		ShadowMediaPlayer player = shadowOf(players.get(id).player);
		assertEquals(State.STARTED, player.getState());
		// getDuration gives seconds: 1500 ms becomes 1.5.
		assertEquals(1.5f, AudioPlayerWithMediaPlayer.getDuration(id), 0f);

		AudioPlayerWithMediaPlayer.setVolume(id, 0.2f, 0.3f);
		assertEquals(0.3f, player.getRightVolume(), 0f);
		AudioPlayerWithMediaPlayer.pause(id);
		assertEquals(State.PAUSED, player.getState());
		// Paused at the start, 2 s pass with no completion, because a paused player does not
		// advance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(NativeEngine.completedPlayers.isEmpty());
		AudioPlayerWithMediaPlayer.resume(id);
		assertEquals(State.STARTED, player.getState());
		// Resumed, another 2 s passes the 1.5 s duration, so completion reports the 42 given to
		// play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of(42L), NativeEngine.completedPlayers);
		// a replay releases the player of the last play
		assertTrue(AudioPlayerWithMediaPlayer.play(42L, id, false, 0.5f, 0.5f));
		assertEquals(State.END, player.getState());
		// The replay created a new MediaPlayer, so the shadow is fetched again.
		player = shadowOf(players.get(id).player);

		AudioPlayerWithMediaPlayer.stop(id);
		assertEquals(State.STOPPED, player.getState());
		AudioPlayerWithMediaPlayer.release(id);
		assertEquals(State.END, player.getState());
		// After release the id has no player, and its duration reads 0.
		assertEquals(0f, AudioPlayerWithMediaPlayer.getDuration(id), 0f);
	}
}
