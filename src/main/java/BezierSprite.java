/**
 * Moves a sprite along fixed-point Bezier curves and runs its frame animation from a per-tick
 * state machine. setAnimation starts animations 0 to 5 with a rise to lane 55296, followed by hops
 * to 99328, 143360 and finally x 176384. Higher indices instead drop toward one random lane and
 * then bounce. Each update advances the curve; when level.jerry stands at the lane it scores and
 * chains the next hop, and otherwise it hands over to the level through startDying, objectBoxed or
 * startPickup. States 0 to 3 are the hops and 5 and 6 the drop and bounce, while update does
 * nothing in states -1 and 4.
 */
public final class BezierSprite extends Sprite
{
	/**
	 * Curve durations per animation, one per jump segment.
	 */
	private static final int[][] curveTable =
	{
		{ 28, 45, 31, 23 }
		, { 28, 30, 28, 20 }
		, { 28, 50, 35, 25 },
		{ 21, 23, 21, 15 },
		{ 21, 37, 26, 19 },
		{ 21, 34, 23, 17 },
	};

	public static final int[][] frameSequences =
	{
		{ 1, 2, 1, 0 },
		{ 1, 2, 1, 0 },
		{ 0, 1 },
		{ 1, 2, 1, 0 },
		{ 0, 1, 2, 3 },
		{ 1, 2, 1, 0 },
		{ 0, 1 },
		{ 0, 1, 2, 1 },
		{ 0, 1, 2, 1 },
		{ 0, 1, 2, 1 },
	};

	/** Curve durations for the three drop targets. */
	private static final int[] speedTable = { 35, 40, 45 };

	private static final int[][] jumpHeights =
	{
		{ 122880, 147456, 155648 },
		{ 147456, 147456, 159744 },
		{ 106496, 139264, 147456 }, 
		{ 147456, 147456, 159744 }, 
		{ 106496, 139264, 147456 }, 
		{ 122880, 147456, 155648 }
	};

	/**
	 * (208 - 128) >> 1 = 40, shifted into 10-bit fixed point as 40960; it is subtracted from each
	 * jumpHeights entry before use.
	 */
	private static final int baseOffset = (Math.max( 80, 208 ) - 128) >> 1 << 10;

	private GameScreen2 level;
	public int animIndex;
	private int frameCount;
	private int targetX;
	private int sequenceIndex;
	private int frameTimer = 0;
	private int frameDelay = 3;
	private int[] bezierCoeffs;
	/**
	 * Ticks into the current curve; the curve parameter is progress * 4096 / duration.
	 */
	private int progress;
	private int duration;

	public BezierSprite( GameScreen2 level )
	{
		super( null );
		this.level = level;
		state = -1;
	}

	public final void setAnimation( SpriteFrame[] frames, int animIndex )
	{
		this.frames = frames;
		// reset runs after the frames are stored, so frameHeight, used below for the start y,
		// comes from the new frames.
		reset();
		this.animIndex = animIndex;
		int[] sequence = frameSequences[animIndex];
		sequenceIndex = 0;
		frameIndex = sequence[sequenceIndex];

		if( animIndex <= 5 )
		{
			startRise( level.nibbles.x + (level.nibbles.frames[0].width >> 2 << 10),
				level.nibbles.y +
				(frameHeight >> 1 << 10) -
				(level.nibbles.frames[0].height >> 1) );
		}
		else
		{
			int[] targets =
			{
				55296, 99328, 143360
			};

			// One random index picks both the lane and its duration, e.g. index 1 gives x 99328
			// over 35 ticks.
			int targetIndex = GameScreen.randomInt( targets.length );
			targetX = targets[targetIndex];
			startCurve( level.nibbles.x + (level.nibbles.frames[0].width >> 2 << 10),
				level.nibbles.y +
				(frameHeight >> 1 << 10) -
				(level.nibbles.frames[0].height >> 1),
				targetX );
			duration = speedTable[targetIndex];
		}
	}

	public final void update()
	{
		if( state == -1 || state == 4 )
			return;

		if( --frameTimer <= 0 )
		{
			if( ++sequenceIndex >= frameSequences[animIndex].length )
				sequenceIndex = 0;

			frameIndex = frameSequences[animIndex][sequenceIndex];
			frameTimer = frameDelay;
		}

		switch( state )
		{
			case 0:

				if( advanceCurve() )
				{
					// At the curve's end without level.jerry at this lane, an untimed level ends
					// the jump. A timed one pins progress to duration, holding the sprite at the
					// end point while the catch test below keeps running each tick.
					if( level.jerry.x != 55296 )
					{
						if( !level.timed )
						{
							endJump();
							break;
						}
						else
							progress = duration;
					}
				}

				// A catch needs y at or past holeY, level.jerry at this lane and more than half
				// the curve done; with duration 28 that means progress 15 or more.
				if( y >= level.holeY && level.jerry.x == 55296 && progress > duration >> 1 )
				{
					GameScreen2.score += 5;

					if( GameCanvas.useLegacySound )
						GameCanvas.playSound( 1, false );

					// The next hop starts 4096 below holeY, and advanceCurve runs at once so the
					// sprite leaves that point in the same tick as the catch.
					startSegment( 1, x, level.holeY + 4096, 99328,
						jumpHeights[animIndex][0] - baseOffset );

					advanceCurve();
				}
			break;

			case 1:

				if( advanceCurve() )
				{
					if( level.jerry.x != 99328 )
					{
						if( !level.timed )
						{
							endJump();
							break;
						}
						else
							progress = duration;
					}
				}

				if( y >= level.holeY && level.jerry.x == 99328 && progress > duration >> 1 )
				{
					GameScreen2.score += 15;

					if( GameCanvas.useLegacySound )
						GameCanvas.playSound( 2, false );

					startSegment( 2, x, level.holeY + 4096, 143360,
						jumpHeights[animIndex][1] - baseOffset );

					advanceCurve();
				}
			break;

			case 2:

				if( advanceCurve() )
				{
					if( level.jerry.x != 143360 )
					{
						if( !level.timed )
						{
							endJump();
							break;
						}
						else
							progress = duration;
					}
				}

				if( y >= level.holeY && level.jerry.x == 143360 && progress > duration >> 1 )
				{
					GameScreen2.score += 30;

					if( GameCanvas.useLegacySound )
						GameCanvas.playSound( 5, false );

					startSegment( 3, x, level.holeY + 4096, 176384,
						jumpHeights[animIndex][2] - baseOffset );
					advanceCurve();
				}
			break;
			
			case 3:

				if( advanceCurve() )
				{
					finishJump();
					break;
				}
			break;

			case 5:

				boolean end = advanceCurve();

				if( y >= level.holeY && level.jerry.x == targetX )
				{
					level.startPickup( animIndex, x, (y - (frames[0].height >> 1)) );
					state = -1;
					break;
				}

				// An uncaught drop bounces for 15 ticks, starting at velocity 3072, three pixels
				// per tick at the 10-bit scale.
				if( end )
				{
					velocityY = 0x0C00;
					frameCount = 15;
					state++;
					break;
				}
			break;

			case 6:

				if( y >= level.holeY && level.jerry.x == targetX )
				{
					level.startPickup( animIndex, x, (y - (frames[0].height >> 1)) );
					state = -1;
					break;
				}

				velocityY += 0x0400;
				y += velocityY;

				// At the floor line, 204800 less half the shadow height in fixed point, y is
				// clamped and the velocity reversed at half size, e.g. 5120 becomes -2560.
				if( y >= (204800 - (level.shadow.height >> 1 << 10)) )
				{
					y = 204800 - (level.shadow.height >> 1 << 10);
					velocityY >>= 1;
					velocityY = -velocityY;
				}

				if( --frameCount == 0 )
				{
					level.activeMice--;
					state = -1;
				}
			break;
		}
	}

	private final void finishJump()
	{
		level.objectBoxed();
		state = -1;
	}

	/**
	 * Rewinds to the first frame because state 4 stops update from animating.
	 */
	private final void endJump()
	{
		int[] sequence = frameSequences[animIndex];
		sequenceIndex = 0;
		frameIndex = sequence[sequenceIndex];
		level.startDying( true );
		state = 4;
	}

	public final int getTimeLeftFor( int laneX )
	{
		if( laneX == 55296 && state == 0 || laneX == 99328 && state == 1 || laneX == 143360 && state == 2 )
			return duration - progress;

		return -1;
	}

	public final int getRemaining()
	{
		if( state == 0 || state == 1 || state == 2 )
			return duration - progress;

		return -1;
	}

	/**
	 * Tells whether a sprite starting animation otherAnimIndex now would reach a lane within a few
	 * ticks of this sprite reaching a different lane. The other's arrivals are its cumulative
	 * curveTable durations less one per segment, e.g. row 0 gives 27, 71 and 101. This sprite's
	 * arrivals count from the ticks left in its current hop. Only arrivals at different lanes are
	 * compared, against limits of 8 to 11 ticks.
	 */
	public final boolean collides( int otherAnimIndex )
	{
		int otherBounce1 = curveTable[otherAnimIndex][0] - 1;
		int otherBounce2 = otherBounce1 + curveTable[otherAnimIndex][1] - 1;
		int otherBounce3 = otherBounce2 + curveTable[otherAnimIndex][2] - 1;

		if( state == 0 )
		{
			int bounce1 = duration - progress - 1;
			int bounce2 = bounce1 + curveTable[animIndex][1] - 1;
			int bounce3 = bounce2 + curveTable[animIndex][2] - 1;

			if( Math.abs( bounce1 - otherBounce2 ) < 8 )
				return true;
			if( Math.abs( bounce1 - otherBounce3 ) < 9 )
				return true;
			if( Math.abs( bounce2 - otherBounce1 ) < 8 )
				return true;
			if( Math.abs( bounce2 - otherBounce3 ) < 10 )
				return true;
			if( Math.abs( bounce3 - otherBounce1 ) < 9 )
				return true;
			if( Math.abs( bounce3 - otherBounce2 ) < 10 )
				return true;
		}
		else if( state == 1 )
		{
			int bounce1 = duration - progress - 1;
			int bounce2 = bounce1 + curveTable[animIndex][2] - 1;

			if( Math.abs( bounce1 - otherBounce1 ) < 8 )
				return true;
			if( Math.abs( bounce1 - otherBounce3 ) < 9 )
				return true;
			if( Math.abs( bounce2 - otherBounce1 ) < 8 )
				return true;
			if( Math.abs( bounce2 - otherBounce2 ) < 9 )
				return true;
		}
		else if( state == 2 )
		{
			int bounce1 = duration - progress - 1;

			if( Math.abs( bounce1 - otherBounce1 ) < 11 )
				return true;
			if( Math.abs( bounce1 - otherBounce2 ) < 11 )
				return true;
		}

		return false;
	}

	/**
	 * Quadratic drop to (targetX, floorY). Its control point sits halfway in x and, in y, half the
	 * gap between the start and floorY above the start.
	 */
	private final void startCurve( final int x, final int y, final int targetX )
	{
		this.x = x;
		this.y = y;
		int midX = x + (targetX - x >> 1);
		int midY = y - (Math.max( y, level.floorY ) - Math.min( y, level.floorY ) >> 1);
		int[] controlPoints =
		{
			x, y, midX, midY, targetX, level.floorY
		};
		buildBezier( controlPoints );
		state = 5;
	}

	private final void startRise( final int x, final int y )
	{
		this.x = x;
		this.y = y;
		int midX = x + (55296 - x >> 1);
		int midY = y - (level.nibbles.frames[0].height << 10);
		int[] controlPoints =
		{
			x, y, midX, midY, 55296, level.floorY
		};
		buildBezier( controlPoints );
		duration = curveTable[animIndex][0];
		state = 0;
	}

	/**
	 * Cubic curve with both inner control points at height targetY, a quarter span either side of
	 * the midpoint: x 55296 to 99328 puts them at 66304 and 88320. Hop 3 ends at y 212992 and the
	 * others at floorY, and the hop index becomes the state.
	 */
	private final void startSegment( final int bezierIndex, final int x, final int y,
		final int targetX, final int targetY )
	{
		level.resetSeqIndex();
		final int midX = x + (targetX - x >> 1);
		final int quarter = targetX - x >> 2;
		final int leftX = midX - quarter;
		final int rightX = midX + quarter;
		int[] controlPoints =
		{
			x, y, leftX, targetY, rightX, targetY, targetX, bezierIndex == 3 ? 212992 : level.floorY
		};
		buildBezier( controlPoints );
		duration = curveTable[animIndex][bezierIndex];
		state = bezierIndex;
	}

	/**
	 * Returns true on the call that placed the sprite at progress == duration, so a 28-tick curve
	 * visits 29 positions, from t = 0 to t = 4096.
	 */
	public final boolean advanceCurve()
	{
		evaluateBezier( bezierCoeffs.length >> 1, bezierCoeffs, (progress << 12) / duration );

		if( ++progress > duration )
			return true;

		return false;
	}

	/**
	 * Stores each control point times its binomial weight, 1, 2, 1 for three points and 1, 3, 3, 1
	 * for four, so evaluateBezier only multiplies by powers of t; it also rewinds progress.
	 */
	private final void buildBezier( int[] controlPoints )
	{
		int degree = controlPoints.length >> 1;
		bezierCoeffs = new int[controlPoints.length];
		progress = 0;
		int coefficient = 0;
		final int order = degree - 1;

		for(int i = 0;i <= order;i++)
		{
			if( i == 0 )
			{
				coefficient = 1;
			}
			else if( i == 1 )
			{
				coefficient = order;
			}
			else
			{
				coefficient = coefficient * (order - i + 1) / i;
			}

			bezierCoeffs[i * 2] = controlPoints[i * 2] * coefficient;
			bezierCoeffs[i * 2 + 1] = controlPoints[i * 2 + 1] * coefficient;
		}
	}

	/**
	 * Sums weighted point i times t^i times (1 - t)^(order - i), both as fractions of 4096, and
	 * writes the result to x and y.
	 */
	private final void evaluateBezier( final int degree, final int[] bezierCoeffs, final int progress )
	{
		final int[] points = new int[bezierCoeffs.length];
		final int order = degree - 1;
		int progressPower = progress;
		points[0] = bezierCoeffs[0];
		points[1] = bezierCoeffs[1];

		for(int i = 1;i <= order;i++)
		{
			points[i * 2] = bezierCoeffs[i * 2] * progressPower >> 12;
			points[i * 2 + 1] = bezierCoeffs[i * 2 + 1] * progressPower >> 12;
			progressPower = progressPower * progress >> 12;
		}

		int sumX = points[order * 2];
		int sumY = points[order * 2 + 1];
		int rest = 4096 - progress;
		int restPower = rest;

		for(int i = order - 1;i >= 0;i--)
		{
			sumX += points[i * 2] * restPower >> 12;
			sumY += points[i * 2 + 1] * restPower >> 12;
			restPower = restPower * rest >> 12;
		}

		x = sumX;
		y = sumY;
	}
}
