import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas
  implements Runnable
{
  GameHost host;
  int showTime = 1166;

  public final int[] frameIds;
  public int actionId;
  public int hitState;
  public int cursorImageId;
  public int counter;
  int energy2;
  int chapter;
  int actionTarget;
  int bonusPoints;
  int bonusScore;
  int state2;
  int nextState2;
  int stepCounter;
  int hp;
  int energy;
  int ammo2;
  int isAnimating;
  int dodgeFlag;
  int cooldown2;
  int accumulator;
  int facing2;
  int playerX;
  int playerY;
  int facing;
  int velocityY;
  int arrowFrame;
  int [] history;
  int variant;
  int armed;
  int cameraLocked;
  int lockView;
  int baseLine;
  int busy2;
  int introTimer;
  int[] kinds;
  int enemyX[];
  public final int maxLevel2;
  int buttonTimers[];
  int barWidth;
  int index;
  int attempts;

  // advances the player's current action by one frame
  void stepAnimation() {
	    int facingSign = 0;
	    // Each state runs one step per call, numbered from 1 because stepCounter is
	    // pre-incremented, so a state's first call expects stepCounter at 0. Setting nextState2 to
	    // 0 marks the action finished; other values request the state to switch to.
	    switch (state2) {
	      case 1: case 2: case 3: case 4:
	        switch (++stepCounter) {
	          case 1:
	        	arrowFrame = frameIds[35];
	            break;
	          case 2:
	        	arrowFrame = frameIds[36]; // 动画显示
	        	spawnEffect(10,playerX + (facing2 == 0 ? 27 : -27), playerY, facing2 ^ 1, -1);// 快刀攻击效果
	        	energy -= 15; // 消耗能量
	            break;
	          case 3:
	        	// Step 3 either chains into the next hit, when dodgeFlag is 3, or ends the action.
	        	// The break inside the if leaves only the inner switch, and stepCounter is still
	        	// 3, so the chained nextState2 survives the check below.
	        	if(dodgeFlag == 3){ // 攻击分流
	        		dodgeFlag=0;
	        		nextState2 = 3;
	        		if(state2 == 3){
	        			nextState2 = 4;
	        		}
             	    // State 4 branches on buttonTimers[counter], and counter is checked to be 0..5
             	    // before indexing. Values 13 to 16 pick states 9 to 12; anything else gives 7.
             	    if(state2 == 4){
             	    	nextState2 = 7;
             	    	if(counter >= 0 && counter < 6){
             	    		if(buttonTimers[counter] == 13)nextState2 = 9; 
             	    		if(buttonTimers[counter] == 14)nextState2 = 10; 
             	    		if(buttonTimers[counter] == 15)nextState2 = 11; 
             	    		if(buttonTimers[counter] == 16)nextState2 = 12; 
             	    	}
             	    }
	        		break;
	        	}
             	nextState2 = 0;
	            break;
	        }
	        if (stepCounter >= 4)
	          nextState2 = 0;
	            break;

	        
	      // Steps forward 8 at step 1 and back 8 at step 4, so playerX is unchanged over the
	      // action. Step 3 is a pause.
	      case 7: case 9: case 10: case 11: case 12:
	          switch (++stepCounter) {
		          case 1:
		            playerX += (facing2 == 0 ? 8 : -8);
		        	arrowFrame = frameIds[41];
		            break;
		          case 2:
		        	arrowFrame = frameIds[42];
		            spawnEffect(10, playerX + (facing2 == 0 ? -3 : 3), playerY, facing2, -1); // 快刀动画
		            spawnEffect(10, playerX + (facing2 == 0 ? 38 : -38), playerY, facing2 ^ 1, -1);
		            // State 10 spawns four kind-65 effects and is the only one of these states
		            // that costs no energy.
		            if(state2 == 10){// 连招攻击
		            	spawnEffect(65,playerX+(facing2 == 0 ? 45:-45), playerY, 0, 0); spawnEffect(65,playerX+(facing2 == 0 ? 15:-15), playerY-35, 0, 0);
		            	spawnEffect(65,playerX+(facing2 == 0 ? 15:-15), playerY+35, 0, 0); spawnEffect(65,playerX+(facing2 == 0 ? -15:15), playerY, 0, 0);
		            }else{
		            	energy -= 15;
		            }
		            break;

		          case 4:
		        	arrowFrame = frameIds[24];
		            playerX += (facing2 == 0 ? -8 : 8);
		            break;
	          }
	          if (stepCounter >= 4)
	            nextState2 = 0;
	          break;
	      case 8:
	          switch (++stepCounter) {
	          case 1:
	          	arrowFrame = frameIds[43];
	            playerX += (facing2 == 0 ? 8 : -8);
	            break;

	          case 2:
	          	arrowFrame = frameIds[44];
	            playerX += (facing2 == 0 ? 9 : -9);

	            velocityY = -5;

	          case 3:
	            playerX += (facing2 == 0 ? 2 : -2);
	            velocityY = -5;
	            break;

	          case 4:
	        	arrowFrame = frameIds[24];
	            playerX += (facing2 == 0 ? 8 : -8);
	            velocityY = 0;
	            break;
	          }
	          if (stepCounter >= 4)
	            nextState2 = 0;
	          break;
	      case 14:
	          switch (++stepCounter) {
	          case 1:
	          case 4:
	        	arrowFrame = frameIds[37];
	            break;

	          case 3: case 5:
	        	arrowFrame = frameIds[38];
	            spawnEffect(10,playerX+(facing2 == 0 ? -17 : 17), playerY, facing2, -1);
	            spawnEffect(10,playerX + (facing2 == 0 ? 25 : -25), playerY, facing2 ^ 1, -1);
	            break;

	          case 6:
	        	arrowFrame = frameIds[39];
	            break;

	          case 7:
	        	arrowFrame = frameIds[40];
	            spawnEffect(10,playerX+(facing2 == 0 ? -7 : 7), playerY, facing2, -1);
	            spawnEffect(10,playerX + (facing2 == 0 ? 23 : -23), playerY, facing2 ^ 1, -1);
	            break;

	          case 8: case 10:
	        	arrowFrame = frameIds[41];
	            break;

	          case 9: case 11:
	        	arrowFrame = frameIds[42];
	            spawnEffect(10,playerX+(facing2 == 0 ? -3 : 3), playerY, facing2, -1);
	            spawnEffect(10,playerX+(facing2 == 0 ? 38 : -38), playerY, facing2 ^ 1, -1);
	            break;

	          case 14:
	        	arrowFrame = frameIds[24];
	            break;
	          }
	          if (stepCounter >= 14)
	            nextState2 = 0;
	          break;
	      case 18:
	          switch (++stepCounter) {
	          case 1:
	        	arrowFrame = frameIds[25];
	            break;

	          case 2:
	            playerX += (facing2 == 0 ? 26 : -26);
	            break;

	          case 3:
	        	arrowFrame = frameIds[24];
	            playerX += (facing2 == 0 ? 4 : -4);
	            break;
	          }
	          if (stepCounter >= 3)
	            nextState2 = 0;
	          break;
	      case 19:
	          switch (++stepCounter) {
	          case 1:
	        	// dodgeFlag is cleared at step 1, so only a press during this back-step reverses
	        	// facing at step 3, with a 9 px shift.
	        	dodgeFlag=0;
	        	arrowFrame = frameIds[26];
	            break;

	          case 2:
	            playerX += (facing2 == 0 ? -20 : 20);
	            break;

	          case 3:
	        	arrowFrame = frameIds[24];
	            playerX += (facing2 == 0 ? -10 : 10);
	            if(dodgeFlag != 0){ // 改变方向
	            	if(facing2 == 1){
	            		facing2 = 0;
	            		playerX -=9;
	            		velocityY=0;
	            	}
	            	else {
	            		facing2 = 1;
	            		playerX +=9;
	            		velocityY=0;
	            	}
	            }
	            break;
	          }
	          if (stepCounter >= 3)
	            nextState2 = 0;
	          break;
	        case 21: 
	        	if (state2 == 21)
	                playerX += (facing2 == 0 ? 5 : -5);
	        // State 21 falls through into 20 after adding 5 px of sideways drift each step. The
	        // rise totals 10+12+7+5+1 = 35 px, matching the 35 px drop of state 22, so a full rise
	        // and fall lands at the starting height.
	        case 20:
	          switch (++stepCounter) {
	            case 1:
	          	arrowFrame = frameIds[27];
	              playerY -= 10;
	              velocityY = -10;
	              break;

	            case 2:
	              playerY -= 12;
	              velocityY = -9;
	              break;

	            case 3:
	              playerY -= 7;
	              velocityY = -8;
	              break;

	            case 4:
	              playerY -= 5;
	              velocityY = -4;
	              break;

	            case 5:
	              playerY--;
	              velocityY = 0;
	              cooldown2 = 0;
	            	arrowFrame = frameIds[24];
	              
	              break;
	          }
	          if (stepCounter >= 5)
	            nextState2 = 0;
	          break;
	        case 23: 
	        	if (state2 == 23)
	                playerX += (facing2 == 0 ? 5 : -5);
	        // State 23 falls through into 22 with the same 5 px drift as 21.
	        case 22:
	          switch (++stepCounter) {
	            case 1:
	          	arrowFrame = frameIds[27];
	              playerY++;
	              velocityY = -4;
	              break;

	            case 2:
	              playerY += 5;
	              velocityY = -8;
	              break;

	            case 3:
	              playerY += 7;
	              velocityY = -9;
	              break;

	            case 4:
	              playerY += 12;
	              velocityY = -10;
	              break;

	            case 5:
	              playerY += 10;
	              velocityY = 0;
	              cooldown2 = 0;
	            	arrowFrame = frameIds[24];
	              
	              break;
	          }
	          if (stepCounter >= 5)
	            nextState2 = 0;
	          break;
	      case 26:
	          switch(++stepCounter) {
	          case 1:
	            velocityY = 0;
	            dodgeFlag = 0;
	            if (facing2 == 0)
	              playerX -= 10;
	            else {
	              playerX += 10;
	            }
	            break;

	          case 2:
	            isAnimating = 1;
	            dodgeFlag = 0;
	            if (facing2 == 0)
	              playerX -= 3;
	            else
	              playerX += 3;
	            break;
	          }
	          if (stepCounter >= 2)
	          {
	            nextState2 = 0;
	            // The hit ends after two steps, unless hp is gone, in which case it leads into
	            // state 34.
	            if (hp <= 0)
	              nextState2 = 34;
	          }
	          break;
	      case 27:
	        switch (++stepCounter)
	        {
	        default:
	          break;
	        case 1:
	          arrowFrame = frameIds[22];
	          dodgeFlag = 0;
	          velocityY = -19;
	          // The vertical push shrinks as stepCounter grows, for example -(50 - 4*3) = -38 at
	          // step 4 and -11 at step 13.
	          moveVertical(-50);

	          break;
	        case 4:
	        case 7:
	        case 10:
	        case 13:
	          velocityY = -18;
	          moveVertical(-(50 - stepCounter * 3));

	          break;
	        case 5:
	        case 8:
	        case 11:
	        case 14:
	          velocityY = -19;
	          break;
	        case 15:
	          arrowFrame = frameIds[28];
	          playerX += (facing2 == 0 ? -15 : 15);
	          velocityY = -16;
	          // A knock with no hp left diverts to state 34 instead of finishing.
	          if (hp <= 0)
	            nextState2 = 34;
	          break;
	        case 16:
	          playerX += (facing2 == 0 ? -10 : 10);
	          velocityY = -13;
	          break;
	        case 17:
	          playerX += (facing2 == 0 ? -5 : 5);
	          velocityY = -4;
	          isAnimating = 1;
	        }
	        if (stepCounter >= 17)
	          nextState2 = 0;
	          break;

	      case 28:
	        switch (++stepCounter)
	        {
	        default:
	          break;
	        case 1:
	          arrowFrame = frameIds[22];
	          dodgeFlag = 0;
	          velocityY = -19;
	          moveVertical(-50);

	          break;
	        case 6:
	        case 9:
	        case 12:
	        case 15:
	          velocityY = -18;
	          // The same shrinking push as state 27, two steps later, for example -32 at step 6
	          // and -5 at step 15.
	          moveVertical(-(50 - stepCounter * 3));

	          break;
	        case 7:
	        case 10:
	        case 13:
	        case 16:
	          velocityY = -19;
	          break;
	        case 17:
	          arrowFrame = frameIds[28];
	          playerX += (facing2 == 0 ? -15 : 15);
	          velocityY = -16;
	          if (hp <= 0)
	            nextState2 = 34;
	          break;
	        case 18:
	          playerX += (facing2 == 0 ? -10 : 10);
	          velocityY = -13;
	          break;
	        case 19:
	          playerX += (facing2 == 0 ? -5 : 5);
	          velocityY = -4;
	          isAnimating = 1;
	        }
	        if (stepCounter >= 19)
	          nextState2 = 0;
	          break;

	      case 29:
	        if (++stepCounter == 1)
	        {
	          dodgeFlag = 0;
	          playerX += (facing2 == 0 ? -3 : 3);
	          // This state ends after two steps, leading into state 34 when hp is gone.
	          if (hp <= 0) {
	            nextState2 = 34;
	          }
	        }

	        if (stepCounter >= 2)
	          nextState2 = 0;

	        break;
	        
	      case 30:
	    	  // This state switches on stepCounter itself and each case increments it. Steps 0 to
	    	  // 2, 11 and 12 fall to default and only count.
	    	  switch (stepCounter) {
	    	  case 3:
            case 4:
            case 5:
            	stepCounter++;
              arrowFrame = (frameIds[27]);
              playerX += (facing2 == 0 ? 10 : -10);
              velocityY = -34;

              break;
	    	  case 6:
              stepCounter++;
              playerX += (facing2 == 0 ? 10 : -10);
              velocityY = -32;
              break;
            case 7:
              stepCounter++;
              playerX += (facing2 == 0 ? 10 : -10);
              velocityY = -29;
              break;
            case 8:
              stepCounter++;
              playerX += (facing2 == 0 ? 10 : -10);
              velocityY = -20;
              break;
            case 9:
              stepCounter++;
              playerX += (facing2 == 0 ? 10 : -10);
              velocityY = -7;
              
              break;
            case 10:
              stepCounter++;
            	arrowFrame = (frameIds[24]);
              playerX += (facing2 == 0 ? 5 : -5);
              velocityY = 0;
              cameraLocked = 1;
              
              break;
            case 13: case 14: case 15: case 16:
              stepCounter++;
              // Steps 13 to 16 loop, with 17 wrapping back to 13. Frames are 31+(stepCounter+3)%4,
              // giving 14→32, 15→33, 16→34, 13→31. The loop only ends through state 31, once
              // introTimer reaches 107 and overlapsSlot(40, 0) holds.
              if(stepCounter == 17)stepCounter = 13;
              arrowFrame = (frameIds[31+(stepCounter+3)%4]);
              if(stepCounter == 14 || stepCounter == 16)facing = -1;
              else facing = 0;
              playerX += (facing2 == 0 ? 10 : -10);
              if ((introTimer >= 107) && overlapsSlot(40, 0))
              {
               nextState2 = 31;
              }
              
              break;
            default:
            	 stepCounter++;
            	break;
	    		  
	    	  
	    	  }
              break;

	      case 31:
	          switch (++stepCounter) {
	        	case 1:
		          	arrowFrame = frameIds[43];
		            playerX += (facing2 == 0 ? 8 : -8);
		            break;

		          case 2:
		          	arrowFrame = frameIds[44];
		          case 3: case 4:
		            playerX += (facing2 == 0 ? 9 : -9);

		            velocityY = -5;
		            break;

		          case 5:
		            playerX += (facing2 == 0 ? 2 : -2);
		            velocityY = -5;
		            break;

		          case 6:
		        	arrowFrame = frameIds[24];
		            playerX += (facing2 == 0 ? 8 : -8);
		            velocityY = 0;
		            break;
	        }
	        if (stepCounter >= 6)
	          nextState2 = 0;
	          break;
	      case 32:
	      case 33:
	    	  stepCounter++;
	          // stepCounter cycles 1, 2, 3, 0 and picks frames 32, 33, 34, 31. facing is -1 on the
	          // odd steps.
	          if (stepCounter==4)stepCounter=0;
	          arrowFrame = (frameIds[31+stepCounter%4]);
              if(stepCounter == 1 || stepCounter == 3)facing = -1;
              else facing = 0; 
	          playerX += (facing2 == 0 ? 10 : -10);
	          // State 32 keeps walking every call. Only state 33 stops, when playerX reaches 45,
	          // and clamps it there.
	          if ((state2 != 33) || (playerX < 45))
	            break;
	          playerX = 45;
	          nextState2 = 0;
	          // One chapter/actionTarget pair per chapter 0 to 4 triggers a kind-44 effect with
	          // per-chapter arguments. Chapter 4 also clears bonusScore here.
	          if(((chapter == 0) && (actionTarget == 34)) || ((chapter == 1) && (actionTarget == 40)) || ((chapter == 2) && (actionTarget == 46)) || ((chapter == 3) && (actionTarget == 18)) || ((chapter == 4) && (actionTarget == 30))){
	        	  switch(chapter){
	        	  case 0:
	        		  spawnEffect(44, 0, 0, 0, 6);
	        		  break;
	        	  case 1:
	        		  spawnEffect(44, 15, 0, 0, 22);
	        		  break;
	        	  case 2:
	        		  spawnEffect(44, 31, 0, 0, 38);
	        		  break;
	        	  case 3:
	        		  spawnEffect(44, 69, 0, 0, 73);
	        		  break;
	        	  case 4:
		        	  bonusScore = 0;
	        		  spawnEffect(44, 80, 0, 0, 87);
	        		  break;
	        	  }
	          }
	          // Only chapters 0 to 3 are covered here, and never when energy2 is 50.
	          // history[chapter] chooses the score: 0 gives 720000 and an effect with arguments
	          // 104+2*chapter and 105+2*chapter (chapter 2 gives 108 and 109), while 1 gives
	          // 630000.
	          if ((energy2 != 50) && (((chapter == 0) && (actionTarget == 12)) || ((chapter == 1) && (actionTarget == 33)) || ((chapter == 2) && (actionTarget == 41)) || ((chapter == 3) && (actionTarget == 17)))){
	          	 if (history[chapter] == 0){
			    	bonusPoints = 0;
			    	bonusScore = 720000;
	        		spawnEffect(44, 104 + chapter * 2, 0, 0, 105 + chapter * 2);
	          	 }else if (history[chapter] == 1) {
	          		 bonusPoints = 0;
	          		 bonusScore = 630000;
	          	 }
	          }
	          break;
	      case 34:
	        // State 34 never sets nextState2, so it is terminal.
	        switch (++stepCounter) {
	        case 1:
	          armed = 1;
	          cameraLocked = 1;
	          lockView = 1;
	          busy2 = 1;
	          arrowFrame = frameIds[28];
	          velocityY = 0;
	          dodgeFlag = 0;
	          if (facing2 == 0)
	            playerX -= 5;
	          else {
	            playerX += 5;
	          }
	          // Step 1 runs once per death, so images are released and the host is notified a
	          // single time.
	          releaseImages();
	          host.onPlayerDeath();
	          break;

	        case 2:
          	arrowFrame = frameIds[29];
	          velocityY = -14;
	          if (facing2 == 0)
	            playerX -= 4;
	          else {
	            playerX += 4;
	          }
	          break;

	        case 3:
	          velocityY = -12;
	          if (facing2 == 0)
	            playerX -= 4;
	          else {
	            playerX += 4;
	          }
	          break;

	        case 4:
	          velocityY = -6;
	          if (facing2 == 0)
	            playerX -= 3;
	          else {
	            playerX += 3;
	          }
	          break;

	        case 5:
	        	arrowFrame = frameIds[30];
	          velocityY = 0;
	          if (facing2 == 0)
	            playerX -= 2;
	          else {
	            playerX += 2;
	          }
	          break;

	        case 6:
          	arrowFrame = frameIds[29];
	          velocityY = 3;
	          if (facing2 == 0)
	            playerX -= 2;
	          else {
	            playerX += 2;
	          }
	          break;

	        case 7:
	          if(bonusScore != 980000){
	        	  // Integer scaling rounds down, for example 7 * 4 / 5 = 5.
	        	  ammo2 = ammo2 * 4 / 5;
	              // velocityY is borrowed as the loop counter for ten spawns and is reset to 0
	              // below. Kind 2 is used unless the first draw is 0, then kind 3 unless the
	              // second draw is 0, then kind 4.
	              for (velocityY = 0; velocityY < 10; velocityY++) {
	                spawnEffect(randomInRange(0, 10) != 0 ? 2 : randomInRange(0, 5) != 0 ? 3 : 4, playerX, playerY, 0, velocityY);
	              }
	          }
	          arrowFrame = frameIds[30];

	          velocityY = 0;
	          // A bonusScore of 980000 is kept through death; any other value becomes 80000.
	          if(bonusScore != 980000)bonusScore = 80000;
	          bonusPoints = 0;
	          accumulator = 1;
	          actionId = 0;
	          break;

	        case 8:
	          // Holding stepCounter at 8 freezes the sequence on its last frame.
	          stepCounter -= 1;
	        }

	        break;
	      case 36:
	        if (++stepCounter == 1)
	          spawnEffect(84, playerX + (facing2 == 0 ? 10 : -10), playerY, facing2, 0);
	        if (stepCounter == 6) {
	          hitState = 0;
	          // The scan assumes kinds and enemyX have at least 20 slots. It skips kind -1 and
	          // kind 23, and reaches 10 px past each side of the span from baseLine to
	          // baseLine+barWidth.
	          for (int i = 0; i < 20; i++)if (kinds[i] != -1 && kinds[i] != 23 && enemyX[i] > baseLine - 10 && enemyX[i] < baseLine + barWidth + 10){
	            	updateObject(i);
	            }
	        }
	        if (stepCounter == 9)
	          spawnEffect(24, playerX, playerY, 0, 0);
	        if (stepCounter == 12) {
	          playerX += (facing2 == 0 ? 10 : -10);
	          variant = 0;
	        	arrowFrame =  (frameIds[0]);
	        }
	        if (stepCounter >= 13)
	          nextState2 = 0;
	        break;
	      }
	    // A negative bonusPoints drains 2 energy on every call, whatever the state.
	    if (bonusPoints < 0)
	      energy -= 2;
	    // Energy is clamped at 0. A pending nonzero next state is replaced by state 36, but an
	    // action that is just ending is not, and state 36 never redirects to itself.
	    if (energy <= 0)
	    {
	      energy = 0;
	      if ((state2 != 36) && (nextState2 != 0))
	        nextState2 = 36;
	    }
	  }
  
}
