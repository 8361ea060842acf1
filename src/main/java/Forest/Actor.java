/*
 * Models one animated actor, the player or a creature, keeping its position, grid cell, animation
 * and action in the stats and state arrays, and its type, frame divisor and walk speed packed in
 * animCode. The game calls update with a negative msec once per tick. Each tick advances a pending
 * jump, then any fall, then the animation, and then the type's action logic: type 0 follows input,
 * while other types wander, turn and attack by chance. Attacks and captures build hit boxes from
 * attackPatterns or capturePattern and pass them to game.attackWith, and checkStrike tests such a
 * box against this actor's current frame. setState keeps the sequence index in state[11] in step
 * with direction and action.
 */
package Forest;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Actor 
{
	
	/**
	 * Last result of updateInBounds; any change also sets dirty bit 0x4.
	 */
	protected boolean inView;
	
	
	/**
	 * Indexes used here: 0 and 1 pixel x and y, 2 a tick countdown checked at the end of update, 3
	 * hit points, 5 maximum hit points, 7 base speed, 0xa a value that must be 0 for capture. load
	 * replaces this array.
	 */
	protected short stats[];
	/**
	 * Indexes used here: 0 and 1 current grid cell, 2 and 3 spawn cell, 0xa frame within the
	 * sequence, 0xb sequence index into frames with -1 meaning hidden, 13 direction, 14 action, 17
	 * a cooldown that also makes paint blink, 18 set to 1 once captured.
	 */
	protected byte state[];
	protected ForestGame game;

	/**
	 * One int array per sequence, indexed by state[0xb]; setState picks sequence
	 * action*2+direction.
	 */
	protected int[][] frames;
	protected int[] altFrames;
	/**
	 * Packed value: bits 0-3 frame divisor, bits 4-9 actor type, bits 10-15 pixels per move step.
	 */
	protected int animCode;
	
	/**
	 * Signed number that paint draws above the actor until deltaTimer runs out.
	 */
	protected byte hpDelta=0x0;
	protected byte deltaTimer=0x0;

	static final byte ACTION_IDLE		=0x00;
	static final byte ACTION_WALK		=0x01;
	static final byte ACTION_ATTACK		=0x02;
	static final byte ACTION_DIE		=0x03;
	static final byte ACTION_JUMP		=0x04;
	static final byte ACTION_CAPTURE		=0x05;

	static final byte ACTION_CAST		=0x06;
	static final byte ACTION_CLIMB		=0x07;
	static final byte ACTION_HURT		=0x08;
	
	static final byte DIR_RIGHT	=0x00;
	static final byte DIR_LEFT	=0x01;
	
	private static int[] frameSeeds={
			0x195001a4,
			0x29200320,
			0x89500194,
			};
	
	/**
	 * Per direction x and y step; rows 2 and 3 are zero, so random directions above 1 don't move
	 * the actor.
	 */
	protected static byte moveDeltas[][] = {
		{0x01,		0x00},
		{-0x01,		0x00},
		{0x00,		0x00},
		{0x00,		0x00},
	};
	

	/**
	 * Shared counter: stepForward uses it for jump progress, the wandering walk for ticks walked,
	 * and move clears it when climbing.
	 */
	private byte stepCount=0x0;
	private byte stepSize=0x04;
	private byte fallSpeed=0x04;
	private byte maxSteps=0x10;

	
	/**
	 * Jump x direction: 1, -1, or 0 for straight up.
	 */
	protected byte heading=(byte)0xfe; // -2 while no step is pending
	
	protected boolean falling=false;
	private int walkTicks=0x0;
	private int idleTicks=0x0;
	


	/**
	 * One row per actor type, as pairs of a frame index and a value passed to unionBounds;
	 * tryAttack uses the row whose index equals the type.
	 */
	private static byte[][] attackPatterns={ 
		{0x02, 0x01},
		{0x00, 0x00, 0x01, 0x00, 0x02, 0x00},
		{0x00, 0x04, 0x01, 0x04, 0x02, 0x04},
		{0x02, 0x03, 0x03, 0x03},
		{0x02, 0x04, 0x03, 0x04},
		{0x02, 0x01, 0x03, 0x01},
		{0x00, 0x00, 0x01, 0x00},
		{0x01, 0x01, 0x02, 0x01, 0x03, 0x01},
		{0x01, 0x01, 0x02, 0x01},
		{0x02, 0x01, 0x03, 0x01, 0x04, 0x01},
		
		{0x00, 0x00, 0x01, 0x00, 0x02, 0x00},
		{0x01, 0x05, 0x02, 0x05, 0x03, 0x05, 0x03, 0x06, 0x04, 0x06, 0x04, 0x05, 0x05, 0x05, 0x05, 0x06 },
		{
		0x02,0x06,0x02,0x07,0x02,0x08,
		0x03,0x06,0x03,0x07,0x03,0x08,
		0x03,0x05,
		0x04,0x07,0x04,0x08,0x04,0x09,0x04,0x0a,
		0x05,0x08,0x05,0x0a,0x05,0x09,0x05,0x05
		}
		};
	

	/**
	 * Rows are chosen by stats[6], so stats[6] must be 0 or 1 when tryCapture runs.
	 */
	private static byte[][] capturePattern={ 
				{0x06, 0x00},
				{0x06, 0x00},
				};
	

	/**
	 * One row per actor type: starting and maximum hit points, base speed, and the value copied
	 * into stats[0xa].
	 */
	private static short[][] typeStats={ 
		{ 5, 1, 1 },
		{ 2, 1, 0, },
		{ 2, 1, 0, },
		{ 5, 1, 0, },
		{ 2, 1, 0, },
		{ 3, 0, 0, },
		{ 6, 1, 0, },
		{ 4, 2, 1, },
		{ 4, 1, 0, },
		{ 2, 0, 0, },
		{ 2, 0, 0, },
		{ 6, 3, 1, },
		{ 7, 2, 1, },
		{ 6, 0, 0, },
		{ 1, 0, 0 },
		};
	
	
	
	public Actor(ForestGame g)
	{
		game=g;
		stats=new short[0xf];
		state=new byte[0x14];
	}

	boolean canMove(boolean v){return false;};
	
	boolean checkStrike(short[] hitBox, int dmg, boolean capture)
	{
		// Actors out of view can't be struck.
		if (!updateInBounds()) return false;

		// Screen position is pixel position plus the view offset in scratch[6] and scratch[7];
		// paint, move, tryAttack and tryCapture use the same sum.
		int scrX=stats[0]+game.scratch[6], scrY=stats[1]+game.scratch[7];

		short[] tempBox={0,0,0,0};
		game.canvas.unionBounds(scrX, scrY,
				frames[state[0xb]][state[0xa]], tempBox, -1);
		if (ForestCanvas.intersect(hitBox, tempBox)) 
		{
			int at=((animCode>>0x4)&0x3f);
		
			// A capture attempt reports a hit whenever the boxes overlap, even when the capture
			// roll fails.
			if (capture)
			{
				// Capture needs stats[0xa] to be 0; then stats[6] of 1 always captures, and
				// stats[6] of 0 captures only when nextRandom(100) exceeds 70.
				if ((stats[0xa]==0) && (( (stats[6]==0x0) && (game.nextRandom(100)>70)) || 
						(stats[6]==0x1)))
				{
					
					// deactivateActiveCreature runs before state[18] marks this actor captured,
					// and alignActiveCreature runs after.
					game.deactivateActiveCreature();
					state[18]=0x1;
					game.alignActiveCreature();			
					
					
					
					switch (at)
					{
					case 0x5:  stats[0xc]=0; break;
					case 0x9:  stats[0xc]=0; break;
					case 0xd: stats[0xb]=0; break;
					}
					
					
					
					System.out.println("capture");
				}
				
				return true;
			}
			
			switch (at)
			{
			case 0x0: 
				// While already hurt, type 0 ignores further hits.
				if ((dmg>0) && (stats[3]>0) && (state[14]!=ACTION_HURT) ) {
					
					setState(state[13], ACTION_HURT);
					
					Actor creature;

					// When a type 6 creature is active, it takes the damage in this actor's place,
					// though this actor still enters the hurt state.
					creature=game.findActiveCreature();

					
					if ((creature !=null) && (creature.getType()==0x6))
					{
						creature.reduceHp(dmg);	
					} else {
						reduceHp(dmg);
					}
					
					

					
					return true;

				};
				
		
			break;
		
			default:
				// Other types take any positive damage while alive and have no hurt state.
				if ((dmg>0) && (stats[3]>0))
				{
					reduceHp(dmg);	
					return true;

				}
				break;
			}


			
		}

		return false;
	}
	
	/**
	 * A direction above 3 is replaced by nextRandom(4). Example: ACTION_ATTACK (2) facing DIR_LEFT
	 * (1) selects sequence 2*2+1 = 5. The frame restarts at 0, and without frames the actor stays
	 * hidden at -1.
	 */
	void setState(int direction, int action)
	{

		if (direction >0x3) direction=game.nextRandom(0x4);

		state[13]=(byte)direction;
		state[14]=(byte)action;

		altFrames=null;
		
		if (frames==null) state[11]=-1;
		else 
		{
			switch ((animCode>>0x4)&0x3f)
			{
			case 0x0:
				state[11]=(byte)(state[14]*2+state[13]);
				break;
			default:
				state[11]=(byte)(state[14]*2+state[13]);
				break;
			}
		
			state[10]=0x0;
		}
	}
	
	void reduceHp(int delta)
	{
		int at=((animCode>>0x4)&0x3f);
		
		if (at!=0x0) update(6, 0);
		stats[3]-=delta;
		// Three ticks of cooldown; paint skips drawing when state[17] is 1, which makes the actor
		// blink.
		state[17]=3;
		
		// At zero or below, hit points clamp to 0, the cooldown clears and the die animation
		// starts; update respawns the actor after that animation loops once.
		if (stats[3]<=0) 
		{
			stats[3]=0;
			state[17]=0;
			setState(state[13], ACTION_DIE);
			update(2, 0);
		}
	}
	
	void onStateChanged(int newLevel, int oldLevel, int newState, boolean deactivate){}
	
	/**
	 * Loads hit points, maximum hit points, speed and stats[0xa] for the type from typeStats, so
	 * the type must be below 15.
	 */
	void setFrames(int[][] f, int animCode)
	{
		this.animCode=animCode;
		frames=f;
		int at=((animCode>>0x4)&0x3f);
		stats[0x3]=typeStats[at][0];
		
		stats[0x5]=typeStats[at][0];
		stats[0x7]=typeStats[at][1];
		stats[0xa]=typeStats[at][2];

		switch (at)
		{
		case 0x9:  stats[0xc]=0; break;
		case 0x5:  stats[0xc]=0; break;
		case 0xd: stats[0xb]=0; break;
		
		}

	}
	
	
	/**
	 * Places the actor on grid cell tx, ty as both its current and spawn cell and converts that
	 * cell to pixels in stats[0] and stats[1]. The first sequence is shown only when frames are
	 * given; otherwise the actor stays hidden.
	 */
	void reset(int tx, int ty, int[][] frames, int animCode, int direction, int state, byte[] altBuffer)
	{
		this.state[0]=this.state[2]=(byte)tx;
		this.state[1]=this.state[3]=(byte)ty;
		
		inView=false;
		altFrames=null;
		
		game.gridToPixel(this.state[2], this.state[3], stats);
		this.state[12]=(byte)direction;		
		this.state[11]=-1;
		
		if (frames!=null)
		{
			this.animCode=animCode;
			this.frames=frames;
			int at=((animCode>>0x4)&0x3f);
			this.state[11]=0x0;
			stats[0x3]=typeStats[at][0];
			
			stats[0x5]=typeStats[at][0];
			stats[0x7]=typeStats[at][1];
			stats[0xa]=typeStats[at][2];
		}
	
		stats[2]=0x0;
		this.state[4]=0x0;
	}
	
	/**
	 * An actor counts as in view when it is shown or has no frames, and its cell lies in the
	 * half-open ranges scratch[2] to scratch[4] in x and scratch[3] to scratch[5] in y. Example:
	 * with scratch[2]=4 and scratch[4]=12, cells 4 to 11 count.
	 */
	boolean updateInBounds()
	{
		boolean b = (state[11]>=0) || (frames==null);
		
		
		if (b) b=(state[0]>=game.scratch[2])
		&& (state[0]<game.scratch[4])
		&& (state[1]>=game.scratch[3])
		&& (state[1]<game.scratch[5]);
		
		if (inView!=b)
		{
			if ((state[0xb]>0) 
					) 
			{
				
				if (b)
				{
					update(0x5, 0);
					// Coming into view with no pending number restarts deltaTimer at 8.
					if (hpDelta==0) deltaTimer=8;
				} else {
					update(0xc, 0);				
				}
			}
		 	
			game.dirtyFlags|=0x4;

			inView=b;
		}
		
		return b;
	}
	
	int[] lastFrame()
	{
		if (frames==null) return null;
		return frames[frames.length-1];
	}
	
	void paint(Graphics g, short clipBox[]) 
	{

		// Hidden actors draw nothing.
		if (state[0xb]<0) return;


		// Blink while the cooldown runs: as state[17] counts down from 16, the frames at 16, 13,
		// 10, 7, 4 and 1 are skipped.
		if ((state[0x11]%0x3)==1) return;

		
	
		
		int scrX=stats[0]+game.scratch[6], scrY=stats[1]+game.scratch[7];
		
		
		
		// The frame index is clamped because altFrames can let update count past the end of the
		// sequence.
		game.canvas.drawFrames(g, frames[state[0xb]],
				scrX, scrY, Math.min(state[0xa], frames[state[0xb]].length-1), -0x01, clipBox);
	
		if (hpDelta!=0)
		{
			// Text is shifted left 3 px per character, and the y offset shrinks as deltaTimer
			// counts down, so the number rises; "-3" starts at scrX-6.
			String t=(hpDelta>0?"+":"")+hpDelta;
			game.canvas.drawNumber(g, scrX-t.length()*3, scrY-24+deltaTimer, t, false, clipBox);
		}
		
		
	}
	
	void onInput(int currentKey, boolean frameStepped){}
	
	void respawn() 
	{
		
		
		state[11]=-1;
		update(0x2, 0);
		
		// Uncaptured actors leave a task of random kind at their pixel position when they respawn.
		if (state[18]==0x0) game.addTask((short)game.nextRandom(6), stats[0], stats[1]);
		
		// Respawning a type 7 actor refills the hero's hit points.
		if (((animCode>>0x4)&0x3f)==0x7)
		{
			game.hero.stats[3]=game.maxHealth((short)0);
			
			
		}
		game.playCoinSound();
		
	}

	/**
	 * Must read in the same order that save writes: stats first, then the raw state bytes.
	 */
	void load(DataInputStream is) throws Exception
	{
		stats=(short[])game.canvas.readArray(is, 0x0, 0x2);
		is.read(state);
	}

	void save(DataOutputStream os) throws Exception
	{
		game.canvas.writeArray(os, stats, 0x2);
		os.write(state);
	}
	
	/**
	 * Also serves as the damage in update's tryAttack calls. Type 0 adds equipmentBonus(0); a
	 * captured creature with positive speed adds equipmentBonus(1).
	 */
	short getSpeed()
	{
		short speed=stats[0x7];
		if (((animCode>>0x4)&0x3f)==0x0) 
			speed+=game.equipmentBonus((short)0);
		else
			if ((state[18]==1) && (speed>0)) speed +=game.equipmentBonus((short)1);

		return speed;
	}
	
	
	/**
	 * Within 12 px in x, the actor reverses and walks for 12 plus nextRandom(12) ticks, but keeps
	 * its course if it is already walking. Between 13 and 35 px, an actor that faces away and is
	 * not walking turns toward the other and walks nextRandom(36) ticks. Exactly 12 px matches
	 * neither case.
	 */
	void separateFrom(Actor other)
	{
		int lim=12;
		
		int dx=Math.abs(other.stats[0]-stats[0]);
		if (dx< lim) 
		{
			walkTicks=lim+game.nextRandom(lim);
			if (state[14]!=ACTION_WALK) setState(0x1-state[13], ACTION_WALK);

		}
		
		if ((dx> lim) && (dx<lim*3)) {
			if ((stats[0]>other.stats[0]) && (state[13]==0) && (state[14]!=ACTION_WALK)) {
				walkTicks=game.nextRandom(lim*3);
				setState(0x1-state[13], ACTION_WALK);
			}
			if ((stats[0]<other.stats[0]) && (state[13]==1) && (state[14]!=ACTION_WALK)) {
				walkTicks=game.nextRandom(lim*3);
				setState(0x1-state[13], ACTION_WALK);
			}
		}
	}
	
	boolean isThreatenedBy(Actor other)
	{
		// Never threatened while the cooldown runs, while already attacking, or while the hero is hurt.
		if (state[17]>0) return false;
		if (state[14]==ACTION_ATTACK) return false;
		if (game.hero.state[14]==ACTION_HURT) return false;

		// Example: this actor at x=100 facing left and the other at x=80 gives dx 20, which lies
		// in 9 to 31, and the actor faces it, so the result is true.
		int lim=8;
		
		int dx=Math.abs(other.stats[0]-stats[0]);
		if (Math.abs(other.stats[1]-stats[1])>3*lim) return false;
		
		if ((dx> lim) && (dx<lim*4)) {
			
			if ((stats[0]>other.stats[0]) && (state[13]==1)) {return true; }
			if ((stats[0]<other.stats[0]) && (state[13]==0x0)) { return true;  }
		}
		return false;
	}
	
	int getType()
	{
		return (animCode>>0x4)&0x3f;
	}
	
	/**
	 * Each call lifts the actor 4 px and shifts it 4 px times heading while stepCount stays within
	 * 16. A jump is therefore four moves and 16 px up, and the fifth call ends it. The grid cell
	 * and the view follow each move.
	 */
	void stepForward()
	{
		if  ((stepCount+stepSize)<=maxSteps)
		{
		 stepCount+=stepSize;
		 
		 stats[0]+=heading*stepSize;
		 stats[1]-=stepSize;
		 
		 short gridPos[]=game.pixelToGrid(stats[0], stats[1],null);

		 state[0]=(byte)gridPos[0];
		 state[1]=(byte)gridPos[1];
 		 game.centerViewOn(stats[0], stats[1], false, false);

		} else
		{
			stepCount=0;

				// A straight-up jump (heading 0) ends by setting falling, so fall() takes over. A
				// sideways jump snaps to the pixel position of the cell it reached.
				if (heading==0) 
				{
					falling=true;

					 
					 short gridPos[]=game.pixelToGrid(stats[0], stats[1],null);
					 state[0]=(byte)gridPos[0];
					 state[1]=(byte)gridPos[1];
			 		 game.centerViewOn(stats[0], stats[1], false, false);
				} else
				 {

					 short gridPos[]=game.gridToPixel(state[0], state[1],null);

					 stats[0]=gridPos[0];
					 stats[1]=gridPos[1];
			 		 game.centerViewOn(stats[0], stats[1], false, false);
				 }
			// Returning to -2 stops update from calling stepForward.
			heading=-2;

		}
	}
	
	void fall() 
	{
		// No falling while attacking, capturing or casting.
		if (
	
				(state[14]==ACTION_ATTACK) ||
				(state[14]==ACTION_CAPTURE) ||
				(state[14]==ACTION_CAST) 


				){return;}
		
		// Falls fallSpeed px per tick, probing the cell 8 px below the new position.
		short npx=stats[0], npy=(short)(stats[1]+fallSpeed);
		
		 short ng[]=game.pixelToGrid(npx, npy+8,null);
		 if (game.isFreeCell(ng[0], ng[1]))
		 {
				stats[0]=npx;
				stats[1]=npy;

				
				state[0]=(byte)ng[0];
				state[1]=(byte)ng[1];		
			
				game.centerViewOn(stats[0], stats[1], false, false);

				game.dirtyFlags|=0x2;
				// Speed grows by one on each free tick: 2, 3, 4 px and so on.
				fallSpeed++;
		 } else
		 {
			 // On landing, the actor snaps to its cell's pixel position, goes idle and resets the
			 // speed to 2.
			 short ng2[]=game.gridToPixel(state[0], state[1],null);
			 
			 stats[0]=ng2[0]; stats[1]=ng2[1];

			 game.centerViewOn(stats[0], stats[1], false, false);
			 falling=false;
			 setState(state[13], ACTION_IDLE);
			 game.alignActiveCreature();

			 game.dirtyFlags|=0x2;
			 fallSpeed=2;
		 }
		
	}
	
	/**
	 * Types with no attackPatterns row return false. Example: the type 0 row {2,1} fires only on
	 * frame 2 and passes 1 to unionBounds.
	 */
	boolean tryAttack(int dmg)
	{
		int at=((animCode>>0x4)&0x3f);
		
		for (byte aa=0; aa<attackPatterns.length; aa++)
		{
			if (aa==at) 
			{
				int scrX=stats[0]+game.scratch[6], scrY=stats[1]+game.scratch[7];
				
				short[] hitBox={0,0,0,0};
				
				for (byte i=0; i<(attackPatterns[aa].length/0x2); i++)
				{
					// An entry fires only on the frame it names, and its second value goes to
					// unionBounds. The first hit that lands ends the search.
					if ((state[0xa]==(attackPatterns[aa][0x2*i])))
					{
						game.canvas.unionBounds(scrX, scrY,
								frames[state[0xb]][attackPatterns[aa][0x2*i]], hitBox, attackPatterns[aa][0x2*i+0x1]);
						
						if (game.attackWith(hitBox, this, dmg, false)) return true;
					}	
				}
				
				
				
				return false;
			} 
		}
		return false;
	}
	
	/**
	 * Sends a zero-damage capture box through game.attackWith on frame 6 of either row.
	 */
	boolean tryCapture()
	{
		int scrX=stats[0]+game.scratch[6], scrY=stats[1]+game.scratch[7];
		short type=stats[0x6];
		short[] hitBox={0,0,0,0};
		for (byte i=0; i<(capturePattern[type].length/0x2); i++)
		{
			if ((state[0xa]==(capturePattern[type][0x2*i])))
			{
				game.canvas.unionBounds(scrX, scrY,
						frames[state[0xb]][capturePattern[type][0x2*i]], hitBox, capturePattern[type][0x2*i+0x1]);
				
				if (game.attackWith(hitBox, this, 0, true)) return true;
			}	
		}
		
		return false;
	}
	
	/**
	 * Only a negative msec does work; any other value returns false at once.
	 */
	boolean update(int msec, int currentKey) 
	{
		int at=((animCode>>0x4)&0x3f);
		if (msec<0) 
		{

			if (heading!=-2) stepForward();
			if (falling) fall();
			
			boolean changed=false;
			boolean looped=false, halfway=false; 
			
			if (state[0xb]>=0) 
			{

				int speed=animCode&0xf;
			
				if (state[0x11]>0) 
				{
					// The cooldown counts down every tick, not only on ticks that advance a frame.
					state[0x11]--;
					game.dirtyFlags|=0x1;
				}
				
				
				// With a frame divisor of 0 or 1, the frame advances every tick; with 3, it
				// advances only when counters[0] is a multiple of 3.
				if ((speed<0x2) || (game.counters[0x0]%speed==0))
				{
					if (deltaTimer>0x0) deltaTimer--;
					else hpDelta=0;
					
					// altFrames can make the loop longer than the current sequence.
					int fl=frames[state[0xb]].length;
					if (altFrames!=null)
					{
						if (fl<altFrames.length) fl=altFrames.length;
					}
					
					if (state[0xa]+1<fl)
					{
						state[0xa]++;
						if (altFrames!=null) if (state[0xa]==altFrames.length*2/3) halfway=true;
					} else 
					{
						state[0xa]=0;
						// looped marks the tick on which the animation wrapped; action endings
						// wait for it.
						looped=true;
					}

					game.dirtyFlags|=0x1;
					changed=true;
				}
				

				
				
				switch (at)
				{

				// Type 0 is driven by input; its walk commits each move, so it scrolls the view
				// and can climb.
				case 0x0:
					
					if (stats[3]<=0) respawn();
					
					switch (state[14])
					{
					case ACTION_WALK:
						if (stats[3]<=0) respawn();
						if (frames!=null) move(true);
						break;
					case ACTION_ATTACK:
						// Attack returns to idle at the end of the loop, yet each tick still tries
						// a hit worth getSpeed, and a landed hit sets an 8-tick cooldown.
						if ((looped) && (state[14]!=ACTION_IDLE)) setState(state[13], ACTION_IDLE);
						if (tryAttack(getSpeed())) state[17]=8;
						break;
					case ACTION_DIE:
						if (!looped) break;
						respawn();
						break;
					case ACTION_JUMP:
					case ACTION_CLIMB:
						if ((looped) && (state[14]!=ACTION_IDLE)) setState(state[13], ACTION_IDLE);
						break;
					case ACTION_CAPTURE:
						if ((looped) && (state[14]!=ACTION_IDLE)) setState(state[13], ACTION_IDLE);
						tryCapture();
						break;
					case ACTION_CAST:
					case ACTION_HURT:
						// Cast and hurt end after one loop, with a respawn if hit points ran out.
						if (!looped) break;
						if (stats[3]<=0) respawn();
						else if (state[14]!=ACTION_IDLE) setState(state[13], ACTION_IDLE);
						break;
					}
					
					break;
					
				default:
					switch (state[14])
					{
					case ACTION_IDLE: 
						// Idle counts idleTicks down, checking spacing and threat each tick. When
						// idleTicks run out, the actor walks for up to nextRandom(0x24) ticks.
						if (idleTicks>0) 
						{
							idleTicks--;
							Actor creature=game.findActiveCreature();
							if (creature!=null) 
							{
								separateFrom(creature);
								// Attacks only when nextRandom(100) beats game.attackThreshold, so a
								// higher threshold means fewer attacks. A 16-tick cooldown follows.
								if (
										((isThreatenedBy(game.hero)) ||(isThreatenedBy(creature))) && 
										(game.nextRandom(100)>game.attackThreshold) &&
										(state[17]<=0) 
									)      
								{
									setState(state[13], ACTION_ATTACK);
									state[17]=16;
								}
							} else {						
								separateFrom(game.hero);
								if (
										(isThreatenedBy(game.hero)) && 
										(game.nextRandom(100)>game.attackThreshold) &&
										(state[17]<=0))      
								{
									setState(state[13], ACTION_ATTACK);
									state[17]=16;
								}
							}
						} else {
							setState(state[13], ACTION_WALK);
							walkTicks=game.nextRandom(0x24);
						}
						break;
					case ACTION_WALK: 
						// Captured actors, type 0xe and actors without frames don't wander.
						if ((state[18]!=1) && (at!=0xe) && (frames!=null))
						{
							if (stepCount<walkTicks)
							{
	
								stepCount++;
								
								// An uncommitted move turns the actor around at a blocked step
								// instead of climbing.
								move(false);
								
								
								Actor creature=game.findActiveCreature();
								
								if (creature!=null) { 
									if (
											((isThreatenedBy(game.hero)) || (isThreatenedBy(creature)) ) && 
											(game.nextRandom(100)>game.attackThreshold) &&
											(state[17]<=0))      
									{
										setState(state[13], ACTION_ATTACK);
										state[17]=16;
									}
								} else { 
									if (
											(isThreatenedBy(game.hero)) && 
											(game.nextRandom(100)>game.attackThreshold) &&
											(state[17]<=0))       
									{
										setState(state[13], ACTION_ATTACK);
										state[17]=16;
									}
								}
								
							} else 
							{
								//stop walking, change direction
								state[13]=(byte)(0x1-state[13]);
								setState(state[13], ACTION_IDLE);
								
								// The actor then idles for nextRandom(0x30) ticks, and stepCount
								// is cleared for the next walk.
								idleTicks=game.nextRandom(0x30);
								stepCount=0;
							}
						}
						
						break;
					case ACTION_ATTACK:
						// Hits land only while the actor is in view; after one loop it walks for
						// nextRandom(8) ticks.
						if ((updateInBounds()) && (tryAttack(getSpeed()))) state[17]=8;
						if (looped)
						{
							setState(state[13], ACTION_WALK);
							walkTicks=game.nextRandom(8);
						}
						break;
					case ACTION_DIE:
						if (!looped) break;
						respawn();
						break;
					}
					
					break;
					
				}
				
	
			
				// changed tells onInput whether a frame advanced this tick.
				onInput(currentKey, changed);
				// stats[2] counts ticks; on the tick it reaches zero, update returns the result of
				// update(8, 0).
				if (stats[2]>0) 
				{
					stats[2]--;
					if (stats[2]<=0) return update(8, 0);
				}
				
			} 

		}
		return false;
	}
	
	
	
	/**
	 * Takes one step of (animCode>>10)&0x3f pixels along moveDeltas[state[13]]; commit true is the
	 * player's path. Example: speed 2 facing left gives npx = x-2.
	 */
	void move(boolean commit)
	{
		int speed=(animCode>>0xa)&0x3f;
		int at=((animCode>>0x4)&0x3f);

		
		short npx=(short)(stats[0]+moveDeltas[state[13]][0]*speed);
		 short npy=(short)(stats[1]+moveDeltas[state[13]][1]*speed);
			
		 short ng[]=game.pixelToGrid(npx, npy,null);
		// Steps that would put x below 6 are refused.
		if (npx-6 <0) return;
		
		// Types 9 and 4 ignore terrain.
		if ((at==0x9) || (at==0x4))
		{
			stats[0]=npx;
			stats[1]=npy;
			
			
			state[0]=(byte)ng[0];
			state[1]=(byte)ng[1];		

			
			
			
		} else
		{
		
			
			 if (game.canStandOn(ng[0], ng[1]))
			 {
					stats[0]=npx;
					stats[1]=npy;
	
					state[0]=(byte)ng[0];
					state[1]=(byte)ng[1];						
			
					if (commit)
					{
						
				    game.centerViewOn(stats[0], stats[1], false, false);
					game.alignActiveCreature();	
			
					game.dirtyFlags|=0x2;
			
					}

					// After a standable step, the current frame's box is checked against tasks.
					short[] hitBox={0,0,0,0};
					
				int scrX=stats[0]+game.scratch[6], scrY=stats[1]+game.scratch[7];
				
					game.canvas.unionBounds(scrX, scrY,
							frames[state[0xb]][	state[0xa]], hitBox, -1);
					
					
					game.checkTaskCollision(hitBox);
					
			 } else
			 {
		
				 // Where walking is blocked but climbing is allowed, a committed move steps in,
				 // switches to ACTION_CLIMB and sets falling so fall() runs.
				 if (game.canMoveUp(ng[0], ng[1]) )
				 {
					 
					 if (commit)
					 {

						stats[0]=npx;
						stats[1]=npy;

						state[0]=(byte)ng[0];
						state[1]=(byte)ng[1];		
					
					
		 				game.centerViewOn(stats[0], stats[1], false, false);
						game.dirtyFlags|=0x2;
						 
						 setState(state[13], ACTION_CLIMB);
						 
						 
						 falling=true;
						 stepCount=0;
					 }
				 } 
					 
					 // An uncommitted move reverses and keeps walking whenever the step is not
					 // standable.
					 if (!commit)
					 {
						 state[13]=(byte)(0x1-state[13]);
						 setState(state[13], ACTION_WALK);
					 }
			 }
		}
	}
	

	
	
	
}
