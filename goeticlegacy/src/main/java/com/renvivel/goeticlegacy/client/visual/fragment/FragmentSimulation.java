/*
 * Steps fragment bodies forward in fixed increments, however unevenly the caller advances time.
 * advanceTo banks elapsed time and runs whole steps, asking the program for the field at each
 * step's midpoint. step applies that field to every body, and poses reads the results in seed
 * order. Calls must use non-decreasing times.
 */
package com.renvivel.goeticlegacy.client.visual.fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Deterministic fragment simulation with a fixed internal time step.
 *
 * <p>Field values affect velocity rather than position directly.</p>
 */
public final class FragmentSimulation
{
	private final List<Body> bodies;
	private final double fixedStepSeconds;
	private final double linearDrag;
	/**
	 * Holds the last time passed to advanceTo. It starts at zero, so a negative first time is
	 * rejected.
	 */
	private double requestedSeconds;
	private double simulatedSeconds;
	/**
	 * Holds elapsed time not yet consumed by a whole step; it stays below one step after each
	 * advanceTo.
	 */
	private double accumulator;

	public FragmentSimulation(List<FragmentSeed> seeds, double fixedStepSeconds, double linearDrag)
	{
		Objects.requireNonNull(seeds, "seeds");
		if (seeds.isEmpty())
			throw new IllegalArgumentException("Fragment simulation requires at least one seed");
		if (!Double.isFinite(fixedStepSeconds) || fixedStepSeconds <= 0.0)
			throw new IllegalArgumentException("Fixed step must be finite and positive");
		if (!Double.isFinite(linearDrag) || linearDrag < 0.0)
			throw new IllegalArgumentException("Linear drag must be finite and non-negative");

		Set<Integer> indices = new HashSet<>();
		// Bodies keep the order of the seeds, and the set rejects a repeated index before a body
		// is built for it.
		this.bodies = seeds.stream().map(seed ->
		{
			if (!indices.add(seed.index()))
				throw new IllegalArgumentException("Duplicate fragment index: " + seed.index());
			return new Body(seed);
		}).toList();
		this.fixedStepSeconds = fixedStepSeconds;
		this.linearDrag = linearDrag;
	}

	public void advanceTo(double seconds, FragmentFieldProgram program)
	{
		if (!Double.isFinite(seconds) || seconds < requestedSeconds)
			throw new IllegalArgumentException("Fragment time must be finite and monotonic");
		Objects.requireNonNull(program, "program");

		accumulator += seconds - requestedSeconds;
		requestedSeconds = seconds;
		// The tolerance lets a step run when rounding leaves the accumulator a hair short of it.
		// With step 0.05, advancing from 0 to 0.12 runs two steps sampled at 0.025 and 0.075. That
		// leaves simulatedSeconds at 0.1 with 0.02 banked.
		while (accumulator + 1.0E-12 >= fixedStepSeconds)
		{
			double sampleTime = simulatedSeconds + fixedStepSeconds * 0.5;
			step(Objects.requireNonNull(program.fieldAt(sampleTime), "program field"), sampleTime);
			simulatedSeconds += fixedStepSeconds;
			accumulator -= fixedStepSeconds;
		}
	}

	public List<FragmentPose> poses()
	{
		List<FragmentPose> result = new ArrayList<>(bodies.size());
		for (Body body : bodies)
			result.add(body.pose());
		return List.copyOf(result);
	}

	public double simulatedSeconds()
	{
		return simulatedSeconds;
	}

	private void step(FragmentMotionField field, double sampleTime)
	{
		// Velocity decays exponentially each step: drag 2 with step 0.05 gives exp(-0.1), about
		// 0.905, and zero drag gives 1.
		double drag = Math.exp(-linearDrag * fixedStepSeconds);
		for (Body body : bodies)
		{
			FragmentVec3 acceleration = Objects.requireNonNull(
				field.acceleration(body.pose(), sampleTime), "field acceleration");
			// Velocity is updated before position, so the body moves with the new velocity. The
			// field never affects rotation, which only integrates the fixed angular velocity.
			body.velocity = body.velocity.add(acceleration.scale(fixedStepSeconds)).scale(drag);
			body.position = body.position.add(body.velocity.scale(fixedStepSeconds));
			body.rotation = body.rotation.add(body.angularVelocity.scale(fixedStepSeconds));
		}
	}

	private static final class Body
	{
		private final int index;
		private final FragmentVec3 origin;
		private final FragmentVec3 angularVelocity;
		private FragmentVec3 position;
		private FragmentVec3 velocity;
		private FragmentVec3 rotation = FragmentVec3.ZERO;

		private Body(FragmentSeed seed)
		{
			this.index = seed.index();
			this.origin = seed.origin();
			this.position = seed.origin();
			this.velocity = seed.initialVelocity();
			this.angularVelocity = seed.angularVelocity();
		}

		private FragmentPose pose()
		{
			return new FragmentPose(index, origin, position, velocity, rotation);
		}
	}
}
