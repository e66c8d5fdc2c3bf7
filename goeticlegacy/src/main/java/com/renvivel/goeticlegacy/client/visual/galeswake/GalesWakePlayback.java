/*
 * Holds one player's client-side attack chain: the current attack, local prediction from presses,
 * expiry once an attack's end passes, and reconciliation with server packets by revision, input
 * sequence and serial. Normal stages cycle 0, 1, 2; remote stages alternate 3 and 4.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackProfile;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackState;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeState;

public final class GalesWakePlayback {
	private GalesWakeAttackState.Attack attack;
	/**
	 * Revision starts at -1 so the first packet is accepted; lastEnd starts at -1000 so the first
	 * prediction is not blocked.
	 */
	private long revision = -1, serial, finishedSerial;
	private int nextStage, request = -1;
	private double lastEnd = -1000;
	private boolean predicted, attempted, remote;

	public GalesWakeAttackState.Attack attack() {
		return attack;
	}

	public boolean attempted() {
		return attempted;
	}

	public boolean predicted() {
		return predicted;
	}

	public void predict(double now, double speed, int sequence) {
		predict(now, speed, sequence, false);
	}

	public void predict(double now, double speed, int sequence, boolean remote) {
		this.remote = remote;
		if (attack != null || now < lastEnd || !Double.isFinite(GalesWakeAttackProfile.duration(speed))) return;
		// Restarts the chain when the kind changes or 20 or more clock units have passed since the
		// last end.
		if (GalesWakeAttackProfile.remote(nextStage) != remote || now - lastEnd >= 20) nextStage = remote ? 3 : 0;
		attack = new GalesWakeAttackState.Attack(++serial, nextStage, now, GalesWakeAttackProfile.duration(speed));
		// For example, normal stage 2 is followed by 0, and remote 3 by 4, then 3 again.
		nextStage = remote ? nextStage == 3 ? 4 : 3 : (nextStage + 1) % 3;
		predicted = true;
		attempted = false;
		request = sequence;
	}

	public void tick(double now, boolean held, double speed, int sequence) {
		if (attack == null && held && !predicted) {
			predict(now, speed, sequence, remote);
		} else if (attack != null && now >= attack.end()) {
			finishedSerial = Math.max(finishedSerial, attack.serial());
			lastEnd = attack.end();
			attack = null;
			// A gap of at least 1 starts the next attack now; a smaller gap chains it exactly at
			// lastEnd.
			if (held && !predicted) predict(now - lastEnd >= 1 ? now : lastEnd, speed, sequence, remote);
		}
	}

	public void cancel() {
		if (attack != null) lastEnd = Math.max(lastEnd, attack.end());
		attack = null;
		predicted = false;
		remote = false;
		nextStage = 0;
	}

	public void receive(PacketGalesWakeState p, double now, boolean local, boolean held) {
		// Drops packets with an older revision.
		if (p.revision() < revision) return;
		revision = p.revision();
		// For the local player, ignores replies to input older than the latest prediction.
		if (local && p.inputSequence() < request) return;
		if (p.cancelled()) {
			serial = p.serial();
			finishedSerial = p.serial();
			cancel();
			// Converts the server's end time into local clock time: now minus how long ago the
			// attack ended on the server.
			lastEnd = now - (p.serverTick() - p.lastEnd());
		} else if (p.stage() < 0) {
			// Keeps a newer local prediction while the button is still held.
			if (local && held && attack != null && attack.serial() > p.serial()) return;
			attack = null;
			serial = p.serial();
			nextStage = p.nextStage();
			remote = GalesWakeAttackProfile.remote(nextStage);
			lastEnd = now - (p.serverTick() - p.lastEnd());
			finishedSerial = p.serial();
			predicted = false;
			attempted = p.attempted();
		} else if (p.stage() > 4 || !Double.isFinite(p.duration()) || p.duration() < 2 || p.duration() > 200) {
			// Out-of-range stages and durations are ignored.
		} else if (p.serial() <= finishedSerial) {
			if (attack == null && p.serial() == finishedSerial) {
				predicted = false;
				nextStage = p.nextStage();
			}
		} else if (local && attack != null && attack.serial() > p.serial()) {
			return;
		} else {
			// Age comes from the server. For a matching local prediction, the larger progress is
			// kept so the animation never jumps backward.
			double age = Math.max(0, p.serverTick() - p.start());
			if (local && attack != null && attack.serial() == p.serial() && attack.stage() == p.stage())
				age = Math.max(age, attack.progress(now) * p.duration());
			attack = new GalesWakeAttackState.Attack(p.serial(), p.stage(), now - age, p.duration());
			serial = p.serial();
			nextStage = p.nextStage();
			remote = GalesWakeAttackProfile.remote(p.stage());
			predicted = false;
			attempted = p.attempted();
		}
	}
}
