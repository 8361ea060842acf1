/*
 * Drives the player. onInput turns key codes into turning, walking, jumping, attacking, capturing,
 * releasing and swapping with the companion, while movement and animation run through Actor.update
 * and its type 0 branch. respawn returns the player to its spawn cell with full hit points.
 */
package Forest;

public class PlayerActor extends Actor {

	protected boolean swapped=false;

	/**
	 * Also starts with 5 capture charges in stats[4], which key 57 spends.
	 */
	public PlayerActor(ForestGame g)
	{ 
		super(g);
		
		state[0]=0;
		state[1]=6;
		state[2]=0; //start position
		state[3]=6;

		stats[4]=5;
		stats[6]=0;
		stats[9]=250;
	}
	
	/**
	 * Restores the constructor's start values and clears swapped.
	 */
	void reset()
	{
		swapped=false;
		
		state[0]=0;
		state[1]=6;
		state[2]=0; //start position
		state[3]=6;

		stats[4]=5;
		stats[6]=0;
		stats[9]=250;
	}
	
	void tick(int msec)
	{
		stats[0xb]+=msec;
		
		int i=state[5];
		
		if (stats[0xb]>stats[0xd])
		{
			stats[0xb]=0;
			if (i<99)
			{
				int temp=stats[0xb]+stats[0xc];
				stats[0xc]=stats[0xd];
				stats[0xd]=(short)temp;
				i++;
				
			}
			onStateChanged(i, 0, 0, state[23]!=0);
			stats[9]+=2;
			stats[10]++;
		}

	}

	boolean canSpawn(int grid_x, int grid_y)
	{
		return false;
	}
	
	/**
	 * Restores hit points from stats[5], moves back to the spawn cell, releases any companion and
	 * calls resetShopAndTasks; reset then sets the spawn cell to 0, 6.
	 */
	void respawn() 
	{
		game.playCoinSound();
		game.centerViewOn(stats[0], stats[1], false, false);
		

		game.deactivateActiveCreature();
		game.canvas.showMessage(game.canvas.strings[0x16], null);
		game.packedCounter(0, ForestGame.PHASE_MAP, true);
		stats[3]=stats[5];
		stats[0x6]=0x1;
		game.gridToPixel(state[2],state[3], stats);
		state[0]=state[2];
		state[1]=state[3];
		 
		setState(state[13], ACTION_IDLE);		
		reset();
		
		game.resetShopAndTasks();
	}
	 
	/**
	 * Positions the player through Actor.reset facing direction 0, then setState applies dir with
	 * the idle action.
	 */
	void spawn(int tx, int ty, int dir, int animCode, int[][] frames)
	{
		super.reset(tx, ty, frames, animCode, 0, 0, null);
		setState(dir, ACTION_IDLE);		
		 

	}

	void onInput(int currentKey, boolean frameStepped) 
	{
		byte vk=-1;
		
	

		
		// With no key held, walking stops on the next tick that advances a frame.
		if (currentKey==0) {
			if (!frameStepped) return;
			if (state[14]==ACTION_WALK) setState(state[13], ACTION_IDLE);
			return;
		}
		
		// -4 and -3 select right and left, -1 jumps, -5 or 53 attacks, 57 captures or releases,
		// and 51 swaps.
		switch (currentKey)
		{
		case -4: vk=DIR_RIGHT; break;
		case -3: vk=DIR_LEFT; break;
		case -1: vk=2; break;

		case -5:
		case 53:
			
			// While swapped with a creature active, fire makes only that creature attack.
			if ((swapped) && (game.findActiveCreature()!=null))
			{
				game.attackWithCompanion();
					
				game.playClickSound();
				break;
			}
			
			if (state[14]==ACTION_ATTACK) break;
			if (state[17]>0) break;
			
			game.playClickSound();

			

			setState(state[13], ACTION_ATTACK);
			
			// Starts at frame 1 instead of the 0 that setState set, and marks dirty bit 0x1.
			state[0xa]=1;
			 game.dirtyFlags|=0x1;
			
			break;
			
			
		
		case 57:

				
					
					// Key 9 releases the active creature if there is one. Otherwise it spends one
					// stats[4] charge on ACTION_CAPTURE, whose frames call tryCapture.
					if (game.findActiveCreature()!=null)
					{
						game.deactivateActiveCreature();
						
						// Releasing also sets a 4-tick cooldown, as a capture does.
						state[17]=4;
					} else 
					{
						if (stats[4]<=0) break;
						if (state[17]>0) break;
						if (state[14]==ACTION_CAPTURE) break;
						
						

						setState(state[13], ACTION_CAPTURE);
						state[0xa]=1;
						 game.dirtyFlags|=0x1;
						
						state[17]=4;
						stats[4]--;
				
					}
				
		
		break;
		
		case 51:
			
			swapped=!swapped;
			game.swapPositions();
			break;
			
		}
		

		
		if (vk==2)
		{
			// A jump starts only when none is pending and the player is not falling. If the cell
			// one up and one ahead is standable, heading takes that side; otherwise heading is 0
			// and the jump goes straight up. Example: at cell 3, 6 facing left, cell 2, 5 is
			// checked.
			if (heading==-2)
			{
				if (!falling)
				{
					if (game.canStandOn(state[0]+moveDeltas[state[13]][0], state[1]-0x1))
					{
						heading=moveDeltas[state[13]][0];
						 
					} else heading=0;
					
					setState(state[13], ACTION_JUMP);
					
					state[0xa]=1;
					 game.dirtyFlags|=0x1;

				}
			}
		} else if (vk>=0)
		{
			// The first press of a new direction only turns. Pressing it again starts walking,
			// unless already walking, hurt, or falling.
			if (state[13]!=vk)
			{ 
				setState(vk, state[14]);
				game.alignActiveCreature();

			} else
			{
				if  ((state[14]==ACTION_WALK) || (state[14]==ACTION_HURT))  return;
				
				if (falling) return;

				setState(vk, ACTION_WALK);
				state[0xa]=1;
				 game.dirtyFlags|=0x1;

				
			}
		}

	}
	
	
	boolean update(int msec, int currentKey) 
	{
		return super.update(msec, currentKey);
	}
	
	
	
}
