/*
 * Tracks one level's progress in static state: which goals are met, a score kept in 1/256 units, a
 * combo that grows while an action runs and is banked after a draining window, and two timed
 * on-screen messages. A caller starts with startLevel, feeds event codes to handleEvent, calls
 * setMark and commitAction as actions change, and calls tick with elapsed time. Each of these can
 * run checkGoals, which marks goals for the current level. endLevel banks any open combo and may
 * rewrite the stored level flags, and buildSummary turns the state into end or progress text. save
 * and load write and read the same fields in the same order, so both must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class LevelProgress {
   /**
    * prevAction and curAction hold event codes 7..14, or -1 for none. commitAction moves the
    * current code into prevAction, and the goal checks compare the pair.
    */
   private static int prevAction;
   private static int curAction;
   private static int level;
   /**
    * One flag per entry in goalTexts, sized by startLevel. On levels 8..17 the last entry is the
    * score goal.
    */
   private static boolean[] goalDone;
   private static boolean levelEnded;
   private static boolean allGoalsMet;
   private static String[] goalTexts;
   private static boolean stepOneDone = false;
   private static boolean stepTwoDone = false;
   private static boolean bonusUnlocked = false;
   private static int reviewCount;
   private static boolean fresh;
   /**
    * Window left before the open combo is banked. Action events raise it, handleEvent caps it at
    * 65536, and tick drains it.
    */
   private static int pendingPoints;
   private static int comboCount;
   private static int lastCombo;
   /**
    * Score in 1/256 units: getTotalScore shifts it right by 8, so 12800 shows as 50.
    */
   private static int totalScore;
   /**
    * Grows while an action is active and is banked as comboCount times its value.
    */
   private static int comboValue;
   /**
    * Per-action counts for events 7..11, stored at index event minus 7. computeTierBonus leaves
    * them sorted.
    */
   private static int[] hitCounts;
   private static int totalHits;
   /**
    * Set through setMark. Event 14 counts a cycle only when the last two marks differ.
    */
   private static int currentMark;
   private static int previousMark;
   private static int sustainTotal;
   private static int cycleCount;
   /**
    * Slots 0 and 1 each count down a message, which setMessage shows for 1500 units.
    */
   private static int[] timers = new int[2];
   private static String[] messages = new String[2];
   private static int primaryMsg;
   private static int secondaryMsg;
   /**
    * Per-level byte flags set by bindStorage, indexed by level minus 8 for levels 8..17, and
    * written back by endLevel.
    */
   private static byte[] storage;
   private static HighScoreScreen scoreScreen;
   private static boolean hasRanking = false;
   /**
    * Level minus 19, so levels 20..23 give rounds 1..4, and bestScores is indexed by countdown
    * minus 1.
    */
   private static int countdown;
   /**
    * Round results for levels 20..23, paired by index with bestIds and sorted together with them
    * by buildSummary.
    */
   private static int[] bestScores = new int[4];
   private static int[] bestIds;
   private static boolean timedOut;

   /**
    * Must run before endLevel on levels 8..17, and before buildSummary once a level above 7 has
    * ended, because those read storage and scoreScreen.
    */
   public static void bindStorage(byte[] saveData, HighScoreScreen screen) {
      storage = saveData;
      scoreScreen = screen;
   }

   /**
    * Clears all progress for level lvl. Valid levels are 1..23: for any other value buildGoalTexts
    * leaves goalTexts null, and sizing goalDone throws NullPointerException.
    */
   public static void startLevel(int lvl) {
      int[] ids = bestIds;
      beginLevel();
      totalScore = 0;
      levelEnded = false;
      allGoalsMet = false;
      timedOut = false;
      hitCounts = new int[5];
      totalHits = 0;
      stepOneDone = false;
      stepTwoDone = false;
      sustainTotal = 0;
      reviewCount = 0;
      // This is set after beginLevel, which sets it true, so fresh stays false until beginLevel is
      // called again. endLevel checks it on level 17.
      fresh = false;
      bonusUnlocked = false;
      timers = null;
      messages = null;
      goalTexts = null;
      goalDone = null;
      bestIds = null;
      level = lvl;
      timers = new int[2];
      messages = new String[2];
      // Rounds 2..4 keep the ids that a ranking sorted together with bestScores.
      bestIds = lvl > 20 && ids != null ? ids : new int[]{1, 2, 3, 4};
      hasRanking = false;
      // Must be set before buildGoalTexts, which prints it on levels 20..23; level 21 gives 2.
      countdown = level - 19;
      buildGoalTexts();
      goalDone = new boolean[goalTexts.length];
   }

   /**
    * Fills goalTexts for the current level with archive strings and their numeric arguments. Each
    * score goal's argument equals its checkGoals threshold divided by 256, for example 256000 for
    * 1000 on level 8. Levels outside 1..23 leave goalTexts as it was.
    */
   private static void buildGoalTexts() {
      switch(level) {
      case 1:
         goalTexts = new String[]{ResourceArchive.getString(1, new String[]{"4", "6"})};
         return;
      case 2:
         goalTexts = new String[]{ResourceArchive.getString(2, new String[]{"1", "2", "3"})};
         return;
      case 3:
         goalTexts = new String[]{ResourceArchive.getString(3, new String[]{"7", "9"})};
         return;
      case 4:
         goalTexts = new String[]{ResourceArchive.getString(4, new String[]{"5", "4", "6"})};
         return;
      case 5:
         goalTexts = new String[]{ResourceArchive.getString(5, new String[]{"5"})};
         return;
      case 6:
         goalTexts = new String[]{ResourceArchive.getString(6, new String[]{"5", "1", "2", "3"})};
         return;
      case 7:
         goalTexts = new String[]{ResourceArchive.getString(7, new String[]{"2", "5"})};
         return;
      case 8:
         goalTexts = new String[]{ResourceArchive.getString(50, new String[]{"10"}), ResourceArchive.getString(51), ResourceArchive.getString(52), ResourceArchive.getString(53, new String[]{"1000"})};
         return;
      case 9:
         goalTexts = new String[]{ResourceArchive.getString(54), ResourceArchive.getString(55), ResourceArchive.getString(56), ResourceArchive.getString(53, new String[]{"2000"})};
         return;
      case 10:
         goalTexts = new String[]{ResourceArchive.getString(57, new String[]{"3"}), ResourceArchive.getString(58, new String[]{"2"}), ResourceArchive.getString(59), ResourceArchive.getString(53, new String[]{"3000"})};
         return;
      case 11:
         goalTexts = new String[]{ResourceArchive.getString(57, new String[]{"4"}), ResourceArchive.getString(58, new String[]{"2"}), ResourceArchive.getString(60), ResourceArchive.getString(53, new String[]{"5000"})};
         return;
      case 12:
         goalTexts = new String[]{ResourceArchive.getString(57, new String[]{"5"}), ResourceArchive.getString(64), ResourceArchive.getString(53, new String[]{"8000"})};
         return;
      case 13:
         goalTexts = new String[]{ResourceArchive.getString(62), ResourceArchive.getString(57, new String[]{"6"}), ResourceArchive.getString(53, new String[]{"9000"})};
         return;
      case 14:
         goalTexts = new String[]{ResourceArchive.getString(63), ResourceArchive.getString(57, new String[]{"7"}), ResourceArchive.getString(53, new String[]{"10000"})};
         return;
      case 15:
         goalTexts = new String[]{ResourceArchive.getString(57, new String[]{"8"}), ResourceArchive.getString(66), ResourceArchive.getString(53, new String[]{"12000"})};
         return;
      case 16:
         goalTexts = new String[]{ResourceArchive.getString(57, new String[]{"9"}), ResourceArchive.getString(65), ResourceArchive.getString(53, new String[]{"13000"})};
         return;
      case 17:
         goalTexts = new String[]{ResourceArchive.getString(58, new String[]{"3"}), ResourceArchive.getString(57, new String[]{"10"}), ResourceArchive.getString(61), ResourceArchive.getString(53, new String[]{"15000"})};
         return;
      case 18:
         // Falls into default's break, which ends the switch just as the returns above do.
         goalTexts = new String[]{ResourceArchive.getString(67)};
      default:
         break;
      case 19:
         goalTexts = new String[]{ResourceArchive.getString(90, new String[]{"1"})};
         return;
      case 20:
      case 21:
      case 22:
      case 23:
         goalTexts = new String[]{ResourceArchive.getString(90, new String[]{"" + countdown})};
      }
   }

   /**
    * Applies one event code. Events 7..11 first post a message on slot 0. Then each event updates
    * flags, the active action, the pending window or the score. Combo milestones and the pending
    * cap are applied last.
    */
   public static void handleEvent(int event) {
      int oldCombo = comboCount;
      switch(event) {
      case 7:
         setMessage(84, 0);
         break;
      case 8:
         setMessage(98, 0);
         break;
      case 9:
         setMessage(46, 0);
         break;
      case 10:
         setMessage(16, 0);
         break;
      case 11:
         setMessage(20, 0);
      }

      switch(event) {
      case 1:
         stepOneDone = true;
         checkGoals();
         break;
      case 2:
         stepTwoDone = true;
         checkGoals();
         break;
      case 3:
      case 4:
      case 5:
      case 6:
      default:
         break;
      case 7:
      case 8:
      case 9:
         // A new action earns points only when it differs from the previous committed one, so
         // repeating event 7 adds nothing.
         curAction = event;
         if(curAction != prevAction) {
            pendingPoints += 10000;
            ++comboCount;
         }
         break;
      case 10:
      case 11:
         curAction = event;
         if(curAction != prevAction) {
            pendingPoints += 16384;
            ++comboCount;
         }
         break;
      case 12:
         // Adds 50 on the shown scale and opens a 16384 window if none is running, without growing
         // the combo.
         totalScore += 12800;
         if(pendingPoints == 0) {
            pendingPoints = 16384;
         }
         break;
      case 13:
         curAction = event;
         // Adds 400 shown points when it follows a committed 14.
         if(prevAction == 14) {
            totalScore += 102400;
            setMessage(32, 1);
         }

         checkGoals();
         break;
      case 14:
         curAction = event;
         // cycleCount counts mark changes seen by event 14 and is cleared only by resetCounters.
         // The second and third changes fill the pending window to its cap.
         if(previousMark != currentMark) {
            ++cycleCount;
            if(cycleCount == 2) {
               setMessage(35, 1);
               pendingPoints = 65536;
            }

            if(cycleCount == 3) {
               pendingPoints = 65536;
               setMessage(99, 1);
            }
         }
         break;
      case 15:
         ++reviewCount;
         checkGoals();
         break;
      case 16:
         bonusUnlocked = true;
         checkGoals();
      }

      // announce combo milestones
      if(oldCombo != comboCount) {
         // Runs only when this call raised comboCount, so counts 4 to 7 are each announced once on
         // slot 1.
         switch(comboCount) {
         case 4:
            setMessage(29, 1);
            break;
         case 5:
            setMessage(30, 1);
            break;
         case 6:
            setMessage(31, 1);
            break;
         case 7:
            setMessage(33, 1);
         }
      }

      // Example: four new 16384 events reach 65536 exactly, and a fifth still leaves 65536.
      pendingPoints = Math.min(pendingPoints, 65536);
   }

   /**
    * Sets marks and actions to -1, meaning none, and clears the cycle count. A curAction of -1 is
    * what lets tick drain pending points.
    */
   public static void resetCounters() {
      cycleCount = 0;
      currentMark = -1;
      previousMark = -1;
      prevAction = -1;
      curAction = -1;
   }

   /**
    * Starts a fresh combo state without touching goals or score.
    */
   public static void beginLevel() {
      fresh = true;
      resetCounters();
      comboValue = 0;
      comboCount = 0;
      pendingPoints = 0;
   }

   /**
    * Ends the active action: events 7..11 count the hit and then fall through into the default
    * branch. checkGoals runs before prevAction is overwritten, so it still sees the previous and
    * current actions as a pair.
    */
   public static void commitAction() {
      switch(curAction) {
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
         ++hitCounts[curAction - 7];
         ++totalHits;
      default:
         checkGoals();
         // On level 15, a second 10 in a row is stored as 17, so a third 10 differs from
         // prevAction and handleEvent rewards it again.
         prevAction = level == 15 && prevAction == 10 && prevAction == curAction?17:curAction;
         curAction = -1;
      }
   }

   /**
    * Advances time by elapsed units. It counts down both message timers, then either drains the
    * pending window when no action is active or grows the running action's combo value or score.
    */
   public static void tick(int elapsed) {
      timers[0] = Math.max(timers[0] - elapsed, 0);
      timers[1] = Math.max(timers[1] - elapsed, 0);
      switch(curAction) {
      case -1:
         // drain pending points; when exhausted, bank the combo
         if(pendingPoints > 0) {
            // Drains 8 per elapsed unit, so the 65536 cap empties after 8192 units and 16384 after
            // 2048. The combo is banked once the value reaches zero, and only while no action is
            // active.
            pendingPoints -= 8 * elapsed;
            if(pendingPoints <= 0) {
               // Example: with comboCount 3 and action 7 held for 100 units, comboValue is 2000,
               // so 6000 is added, about 23 shown points.
               totalScore += comboCount * comboValue;
               pendingPoints = 0;
               curAction = -1;
               if(comboCount > 1) {
                  lastCombo = comboCount;
                  setMessage(22, 0);
               }

               // Runs while comboCount is still set, which the goals for combos of a given size
               // need; the count is cleared just after.
               checkGoals();
               comboCount = 0;
               comboValue = 0;
            }
         }
         break;
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 12:
      case 13:
      default:
         break;
      // Actions 7..9 add 20 per unit and 10..11 add 33. Action 14 adds straight to the score and
      // to sustainTotal, which level 4 needs to reach 2000.
      case 7:
      case 8:
      case 9:
         comboValue += 20 * elapsed;
         break;
      case 10:
      case 11:
         comboValue += 33 * elapsed;
         break;
      case 14:
         totalScore += 10 * elapsed;
         sustainTotal += elapsed;
      }

   }

   /**
    * Returns the text in slot index while its timer runs, and null once tick has brought the timer
    * to zero.
    */
   public static String getMessage(int index) {
      return timers[index] != 0?messages[index]:null;
   }

   /**
    * Both getters turn 1/256 units into shown points by shifting right by 8.
    */
   public static int getComboScore() {
      return comboValue >> 8;
   }

   public static int getTotalScore() {
      return totalScore >> 8;
   }

   /**
    * Gives (level minus 6) times five percent of the score, in shown points. Example: level 8 with
    * totalScore 256000 gives 0.1 times 256000, which is 25600, shifted to 100.
    */
   private static int computeBonus() {
      int bonus = (int)((float)(level - 8 + 2) * 0.05F * (float)totalScore);
      return bonus >> 8;
   }

   /**
    * Sorts hitCounts ascending in place, averages the two smallest counts to pick a multiplier
    * from 1.05 to 1.25, and returns only the extra part in shown points. Example: counts 3,0,7,2,5
    * sort to 0,2,3,5,7, and the average of 0 and 2 is 1, so the extra is 5 percent. An average of
    * 0 gives no extra.
    */
   private static int computeTierBonus() {
      int tierBonus = totalScore;

      for(int i = 4; i >= 0; --i) {
         System.out.println("score " + i + ": " + hitCounts[i]);

         for(int j = 0; j < i; ++j) {
            if(hitCounts[j] > hitCounts[i]) {
               hitCounts[j] ^= hitCounts[i];
               hitCounts[i] ^= hitCounts[j];
               hitCounts[j] ^= hitCounts[i];
            }
         }
      }

      int avg = (hitCounts[0] + hitCounts[1]) >> 1;
      if(avg >= 1 && avg < 5) {
         tierBonus = (int)(1.05F * (float)totalScore);
      } else if(avg >= 5 && avg < 8) {
         tierBonus = (int)(1.1F * (float)totalScore);
      } else if(avg >= 8 && avg < 14) {
         tierBonus = (int)(1.15F * (float)totalScore);
      } else if(avg >= 14 && avg < 19) {
         tierBonus = (int)(1.2F * (float)totalScore);
      } else if(avg >= 19) {
         tierBonus = (int)(1.25F * (float)totalScore);
      }

      return (tierBonus - totalScore) >> 8;
   }

   /**
    * Keeps the last two marks for event 14's cycle check.
    */
   public static void setMark(int chartMark) {
      previousMark = currentMark;
      currentMark = chartMark;
   }

   /**
    * Leaves only goal 0 unmet and replaces the goal list with one time-out text, so buildSummary
    * lists only that text. startLevel must run first, since goalDone must exist.
    */
   public static void timeUp() {
      for(int i = 0; i < goalDone.length; ++i) {
         goalDone[i] = true;
      }

      goalDone[0] = false;
      goalTexts = new String[]{ResourceArchive.getString(87)};
      timedOut = true;
   }

   /**
    * Closes the level. It banks a combo whose window is still open, applies end-of-level goal
    * rules, and on levels 8..17 may clear the level's stored flag.
    */
   public static void endLevel() {
      if(pendingPoints > 0) {
         totalScore += comboCount * comboValue;
         pendingPoints = 0;
         checkGoals();
      }

      levelEnded = true;
      // Levels below 8 keep no score.
      if(level < 8) {
         totalScore = 0;
      }

      // fresh is false after startLevel and true once beginLevel runs, so level 17 grants goal 2
      // here unless beginLevel was called since startLevel.
      if(level == 17 && !fresh) {
         goalDone[2] = true;
      }

      // Levels 18..23 have one goal each, so this completes them.
      if(level >= 18) {
         goalDone[0] = true;
      }

      // When the stored byte is 2 and every goal is met, it is set to 0 in both storage and
      // GameStore, and all storage bytes are then written to the OpenLevels record. allGoalsDone
      // runs only when the earlier tests pass, and write errors are ignored.
      if(level >= 8 && level <= 17 && storage[level - 8] == 2 && allGoalsDone()) {
         storage[level - 8] = 0;
         GameStore.setValue(16 + (level - 8), 0);

         try {
            DataOutputStream out = GameStore.createRecordWriter("OpenLevels");

            for(int i = 0; i < storage.length; ++i) {
               out.writeByte(storage[i]);
            }

            GameStore.closeStreams();
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Level 0 makes buildSummary return a single archive string.
    */
   public static void resetLevel() {
      level = 0;
   }

   /**
    * Also stores the answer in allGoalsMet, which buildSummary reads, so its header and level
    * bonus follow the last call here, or startLevel or load.
    */
   public static boolean allGoalsDone() {
      allGoalsMet = true;

      for(int i = 0; i < goalDone.length; ++i) {
         if(!goalDone[i]) {
            allGoalsMet = false;
         }
      }

      return allGoalsMet;
   }

   /**
    * Returns newline-joined text. Level 0 gives one string, and levels 20..23 give a ranking once
    * a round has been scored. Any other case gives a header, the unmet goals and, once a level
    * above 7 has ended, the score lines. Scoring a round on levels 20..23 sets hasRanking, so the
    * next call shows the ranking instead.
    */
   public static String buildSummary() {
      StringBuffer summary = new StringBuffer();
      if(timedOut) {
         // Keeps the text set by timeUp. Otherwise the goal texts are rebuilt, which also
         // refreshes the countdown value for levels 20..23.
         goalTexts = new String[]{ResourceArchive.getString(87)};
      } else {
         buildGoalTexts();
      }

      if(level == 0) {
         summary.append(ResourceArchive.getString(103));
      } else if(level >= 20 && hasRanking) {
         summary.append(ResourceArchive.getString(40));

         // sort rounds by score, highest first
         int i;
         // Only the first countdown rounds are sorted and listed. Each swap moves bestIds along
         // with its score, so each round number stays paired with its result.
         for(i = countdown - 1; i >= 0; --i) {
            for(int j = 0; j < i; ++j) {
               if(bestScores[j] < bestScores[i]) {
                  bestScores[j] = bestScores[j] ^ bestScores[i];
                  bestScores[i] = bestScores[j] ^ bestScores[i];
                  bestScores[j] = bestScores[j] ^ bestScores[i];
                  bestIds[j] = bestIds[j] ^ bestIds[i];
                  bestIds[i] = bestIds[j] ^ bestIds[i];
                  bestIds[j] = bestIds[j] ^ bestIds[i];
               }
            }
         }

         for(i = 0; i < countdown; ++i) {
            summary.append('\n').append(ResourceArchive.getString(89, new String[]{"" + bestIds[i], "" + bestScores[i]}));
         }
      } else {
         int bonus;
         // Header for an ended level: a per-level text if all goals were met, with none on level
         // 18, or else a failure text chosen by level range.
         if(levelEnded) {
            bonus = 0;
            if(allGoalsMet) {
               if(level != 18) {
                  int messageId;
                  switch(level) {
                  case 1:
                     messageId = 28;
                     break;
                  case 2:
                     messageId = 23;
                     break;
                  case 3:
                     messageId = 26;
                     break;
                  case 4:
                     messageId = 27;
                     break;
                  case 5:
                     messageId = 24;
                     break;
                  case 6:
                     messageId = 25;
                     break;
                  case 7:
                     messageId = 8;
                     break;
                  default:
                     messageId = 13;
                  }

                  summary.append(ResourceArchive.getString(messageId));
               }
            } else if(level > 7 && level <= 18) {
               summary.append(ResourceArchive.getString(39));
            } else if(level < 8) {
               summary.append(ResourceArchive.getString(9)).append('\n');
            } else if(level >= 20) {
               summary.append(ResourceArchive.getString(88, new String[]{"" + countdown})).append('\n');
            }
         } else if(level > 7 && level <= 18) {
            summary.append(ResourceArchive.getString(69, new String[]{"" + (level - 7)}));
         }

         boolean allGoals = true;
         // Unmet goals are listed while playing, and after the end only on levels 8..23 other than
         // 18.
         if(!levelEnded || level >= 8 && level != 18) {
            for(int i = 0; i < goalDone.length; ++i) {
               if(!goalDone[i]) {
                  if(level > 7) {
                     summary.append('\n');
                  }

                  summary.append(goalTexts[i]);
                  allGoals = false;
               }
            }
         }

         // When all goals are met on a running level 8..18, a completion line is added; an ended
         // level with unmet goals gets a blank line instead.
         if(allGoals && level > 7 && level <= 18 && !levelEnded) {
            summary.append('\n').append(ResourceArchive.getString(14));
         } else if(!allGoals && level > 7 && level <= 18 && levelEnded) {
            summary.append('\n');
         }

         // bonus here is the shown total score. The three parts are summed into EAS3D.score and
         // checked against the high score table.
         if(levelEnded && level > 7) {
            bonus = getTotalScore();
            int tierBonus = computeTierBonus();
            if(level != 19) {
               summary.append('\n');
            }

            int levelBonus;
            summary.append(ResourceArchive.getString(100, new String[]{"" + bonus}));
            summary.append('\n').append(ResourceArchive.getString(45, new String[]{"" + tierBonus}));
            levelBonus = 0;
            // Granted only when all goals were met on levels up to 18.
            if(allGoalsMet && level <= 18) {
               levelBonus = computeBonus();
               summary.append('\n').append(ResourceArchive.getString(68, new String[]{"" + levelBonus}));
            }

            summary.append("\n\n").append(ResourceArchive.getString(101, new String[]{"" + (bonus + tierBonus + levelBonus)}));
            EAS3D.score = bonus + tierBonus + levelBonus;
            if(scoreScreen.isHighScore(0, new int[]{EAS3D.score})) {
               summary.append("\n\n").append(ResourceArchive.getString(49));
            }

            // Stores the round's score, without the level bonus, at countdown minus 1.
            if(level >= 20) {
               hasRanking = true;
               bestScores[countdown - 1] = bonus + tierBonus;
            }
         }

         if(level == 18 && allGoalsMet) {
            summary.append('\n').append(ResourceArchive.getString(17));
         }
      }

      return summary.toString();
   }

   public static int getPendingPoints() {
      return pendingPoints;
   }

   /**
    * Shows archive string msgID in slot index for 1500 units and keeps its id for save. Message 22
    * is formatted with lastCombo, so lastCombo must be set first.
    */
   private static void setMessage(int msgID, int index) {
      timers[index] = 1500;
      if(index == 0) {
         primaryMsg = msgID;
      } else {
         secondaryMsg = msgID;
      }

      if(msgID == 22) {
         messages[index] = ResourceArchive.getString(msgID, new String[]{"" + lastCombo});
      } else {
         messages[index] = ResourceArchive.getString(msgID);
      }

   }

   /**
    * Marks goal i and announces it on slot 1 only the first time.
    */
   private static void markGoal(int i) {
      if(!goalDone[i]) {
         goalDone[i] = true;
         setMessage(96, 1);
      }

   }

   /**
    * Checks the current level's conditions. Levels 1..7 have one goal, marked when its condition
    * holds. Levels 8..17 mark each sub-goal that is met, then mark the score goal, whose index is
    * step, once totalScore reaches the threshold. Other levels do nothing.
    */
   private static void checkGoals() {
      byte step;
      switch(level) {
      case 1:
         if(stepOneDone && stepTwoDone) {
            step = 0;
            break;
         }

         return;
      case 2:
         if(curAction != 7 && curAction != 8 && curAction != 9) {
            return;
         }

         step = 0;
         break;
      case 3:
         if(curAction != 10 && curAction != 11) {
            return;
         }

         step = 0;
         break;
      case 4:
         if(sustainTotal < 2000) {
            return;
         }

         step = 0;
         break;
      case 5:
         if(curAction != 13) {
            return;
         }

         step = 0;
         break;
      case 6:
         if(prevAction == 14 && curAction >= 7 && curAction <= 11) {
            step = 0;
            break;
         }

         return;
      case 7:
         // Needs a banked combo of 2 or more: tick calls this with pendingPoints at 0 before it
         // clears comboCount.
         if(pendingPoints != 0 || comboCount < 2) {
            return;
         }

         step = 0;
         break;
      case 8:
         if(totalHits >= 10) {
            markGoal(0);
         }

         if(sustainTotal > 0) {
            markGoal(1);
         }

         if(bonusUnlocked) {
            markGoal(2);
         }

         // 256000 is 1000 shown points.
         if(totalScore < 256000) {
            return;
         }

         step = 3;
         break;
      case 9:
         if(prevAction == 11 && curAction == 7) {
            markGoal(0);
         }

         if(curAction == 13) {
            markGoal(1);
         }

         if(reviewCount >= 1) {
            markGoal(2);
         }

         if(totalScore < 512000) {
            return;
         }

         step = 3;
         break;
      case 10:
         if(pendingPoints == 0 && comboCount >= 3) {
            markGoal(0);
         }

         // Requires exactly 2, but reviewCount grows by one per event 15 and each increment checks
         // goals, so reaching 2 still marks it.
         if(reviewCount == 2) {
            markGoal(1);
         }

         if(cycleCount >= 2) {
            markGoal(2);
         }

         if(totalScore < 768000) {
            return;
         }

         step = 3;
         break;
      case 11:
         if(pendingPoints == 0 && comboCount >= 4) {
            markGoal(0);
         }

         if(reviewCount >= 2) {
            markGoal(1);
         }

         if(prevAction == 14 && curAction == 13) {
            markGoal(2);
         }

         if(totalScore < 1280000) {
            return;
         }

         step = 3;
         break;
      case 12:
         if(pendingPoints == 0 && comboCount >= 5) {
            markGoal(0);
         }

         if(prevAction == 13 && curAction == 14) {
            markGoal(1);
         }

         if(totalScore < 2048000) {
            return;
         }

         step = 2;
         break;
      case 13:
         if(prevAction == 11 && curAction == 11) {
            markGoal(0);
         }

         if(pendingPoints == 0 && comboCount >= 6) {
            markGoal(1);
         }

         if(totalScore < 2304000) {
            return;
         }

         step = 2;
         break;
      case 14:
         if(prevAction == 11 && curAction == 10) {
            markGoal(0);
         }

         if(pendingPoints == 0 && comboCount >= 7) {
            markGoal(1);
         }

         if(totalScore < 2560000) {
            return;
         }

         step = 2;
         break;
      case 15:
         if(pendingPoints == 0 && comboCount >= 8) {
            markGoal(0);
         }

         if(cycleCount >= 2 && curAction == 13) {
            markGoal(1);
         }

         if(totalScore < 3072000) {
            return;
         }

         step = 2;
         break;
      case 16:
         if(pendingPoints == 0 && comboCount >= 9) {
            markGoal(0);
         }

         if(prevAction == 14 && curAction == 11) {
            markGoal(1);
         }

         if(totalScore < 3328000) {
            return;
         }

         step = 2;
         break;
      case 17:
         if(reviewCount >= 3) {
            markGoal(0);
         }

         if(pendingPoints == 0 && comboCount >= 10) {
            markGoal(1);
         }

         if(totalScore < 3840000) {
            return;
         }

         step = 3;
         break;
      default:
         return;
      }

      markGoal(step);
   }

   /**
    * Writes the fields in the order load reads them. goalDone has the level's own length, so level
    * goes first. hasRanking is written as false unless GameScreen.allRoundsDone, and any write
    * error silently stops the save.
    */
   public static void save(DataOutputStream out) {
      try {
         out.writeInt(level);
         out.writeInt(prevAction);
         out.writeInt(curAction);

         int i;
         for(i = 0; i < goalDone.length; ++i) {
            out.writeBoolean(goalDone[i]);
         }

         out.writeBoolean(levelEnded);
         out.writeBoolean(timedOut);
         out.writeBoolean(allGoalsMet);
         out.writeBoolean(stepOneDone);
         out.writeBoolean(stepTwoDone);
         out.writeBoolean(bonusUnlocked);
         out.writeInt(reviewCount);
         out.writeBoolean(fresh);
         out.writeInt(pendingPoints);
         out.writeInt(comboCount);
         out.writeInt(lastCombo);
         out.writeInt(totalScore);
         out.writeInt(comboValue);

         for(i = 0; i < 5; ++i) {
            out.writeInt(hitCounts[i]);
         }

         out.writeInt(totalHits);
         out.writeInt(currentMark);
         out.writeInt(previousMark);
         out.writeInt(sustainTotal);
         out.writeInt(cycleCount);
         out.writeInt(countdown);
         if(hasRanking && !GameScreen.allRoundsDone) {
            hasRanking = false;
         }

         out.writeBoolean(hasRanking);

         for(i = 0; i < 4; ++i) {
            out.writeInt(bestScores[i]);
         }

         for(i = 0; i < 4; ++i) {
            out.writeInt(bestIds[i]);
         }

         out.writeInt(primaryMsg);
         out.writeInt(secondaryMsg);

         for(i = 0; i < 2; ++i) {
            out.writeInt(timers[i]);
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Reads a stream written by save. startLevel resizes goalDone and rebuilds goal texts for the
    * saved level, and the saved values then overwrite the fresh ones.
    */
   public static void load(DataInputStream in) {
      try {
         level = in.readInt();
         startLevel(level);
         prevAction = in.readInt();
         curAction = in.readInt();

         int i;
         // goalTexts.length equals the saved goalDone length, because startLevel rebuilds the
         // level's own goal texts even when timeUp had replaced them.
         for(i = 0; i < goalTexts.length; ++i) {
            goalDone[i] = in.readBoolean();
         }

         levelEnded = in.readBoolean();
         timedOut = in.readBoolean();
         allGoalsMet = in.readBoolean();
         stepOneDone = in.readBoolean();
         stepTwoDone = in.readBoolean();
         bonusUnlocked = in.readBoolean();
         reviewCount = in.readInt();
         fresh = in.readBoolean();
         pendingPoints = in.readInt();
         comboCount = in.readInt();
         lastCombo = in.readInt();
         totalScore = in.readInt();
         comboValue = in.readInt();

         for(i = 0; i < 5; ++i) {
            hitCounts[i] = in.readInt();
         }

         totalHits = in.readInt();
         currentMark = in.readInt();
         previousMark = in.readInt();
         sustainTotal = in.readInt();
         cycleCount = in.readInt();
         countdown = in.readInt();
         hasRanking = in.readBoolean();

         for(i = 0; i < 4; ++i) {
            bestScores[i] = in.readInt();
         }

         for(i = 0; i < 4; ++i) {
            bestIds[i] = in.readInt();
         }

         primaryMsg = in.readInt();
         secondaryMsg = in.readInt();
         // setMessage rebuilds the message texts using lastCombo read above, and it resets both
         // timers to 1500, so the saved timers are read afterwards to replace them.
         setMessage(primaryMsg, 0);
         setMessage(secondaryMsg, 1);

         for(i = 0; i < 2; ++i) {
            timers[i] = in.readInt();
         }
      } catch (Exception e) {
         ;
      }

   }
}
