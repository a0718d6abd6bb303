/**
 * Runs the in-game screen. update, called once per frame, clamps the elapsed time, advances the
 * board's channels and refills chips on unoccupied slots outside board mode 4. It then renders the
 * active seat or the selected one, sliding between seats while moveLocked is set, shows the front
 * popup of canvas.screenQueue and asks for the next frame 100 ms later. handleKey sends keys to
 * that popup or turns them into controller codes, depending on board mode, controller phase and
 * queue size. leave reuses handleKey with key 2 to run the queue down.
 */
final class GameTicker extends Screen {
   public TableView tableView = new TableView();
   public long lastTime;
   public long currentTime;

   /**
    * Only acts while the controller state is 0; with reason 0 it feeds up to 19 key-2 presses
    * to drain popups.
    */
   public final void leave(int reason) {
      if (this.canvas.controller.phase == 0) {
         if (reason == 0) {
            int idleCycles = 20;

            while(this.canvas.nextScreen == null && --idleCycles > 0) {
               if (this.canvas.screenQueue.size() != 0) {
                  Popup popup = (Popup)this.canvas.screenQueue.firstElement();
                  popup.startTime = Channel.now() - 101L;
               }

               // Key 2 in phase 0 goes to the front popup when the queue is non-empty and board
               // mode is 0 or 3, and becomes code 1700 in mode 1. Otherwise it unlocks moves,
               // decrements countT, empties the queue and shows returnMenu.
               this.handleKey(2);
            }
         }

         if (this.canvas.controller.board.mode == 4) {
            this.canvas.tournamentRunning = true;
         }
      }

   }

   public final void enter(int reason) {
   }

   public final void handleKey(int keyCode) {
      GameController controller = this.canvas.controller;
      if (controller.phase == 2) controller.messageBox.active = 0;   // any key closes the chart's hint
      // Both popup branches forward the key unchanged and ignore the popup's result: in phase 0
      // only for board modes 0 and 3, and in phase 2 for any mode.
      if (this.canvas.screenQueue.size() != 0 && (controller.board.mode == 0 || controller.board.mode == 3) && controller.phase == 0) {
         ((Popup)this.canvas.screenQueue.firstElement()).handleKey(keyCode);
      } else if (this.canvas.screenQueue.size() != 0 && controller.phase == 2) {
         ((Popup)this.canvas.screenQueue.firstElement()).handleKey(keyCode);
      } else if (controller.board.mode == 1 && (keyCode == 2 || keyCode == 3)) {
         controller.handleKey(1700);
      } else if (this.canvas.screenQueue.size() == 0 || keyCode == 3 || keyCode == 2) {
         // Keys other than 2 and 3 reach this point only with an empty queue, and are dropped
         // while moveLocked is set, that is, while a seat slide is running.
         if (keyCode != 2 && keyCode != 3) {
            if (controller.moveLocked != 0) {
               return;
            }

            // Codes map by fixed offsets: 48 to 57 become 1000 to 1009 (53 gives 1005), 35 gives
            // 1200, and 10 to 13 give 1300 to 1600.
            switch (keyCode) {
               case 10:
                  controller.handleKey(1300);
                  break;
               case 11:
                  controller.handleKey(1400);
                  break;
               case 12:
                  controller.handleKey(1500);
                  break;
               case 13:
                  controller.handleKey(1600);
                  break;
               case 35:
                  controller.handleKey(1200);
                  break;
               case 48:
                  controller.handleKey(1000);
                  break;
               case 49:
                  controller.handleKey(1001);
                  break;
               case 50:
                  controller.handleKey(1002);
                  break;
               case 51:
                  controller.handleKey(1003);
                  break;
               case 52:
                  controller.handleKey(1004);
                  break;
               case 53:
                  controller.handleKey(1005);
                  break;
               case 54:
                  controller.handleKey(1006);
                  break;
               case 55:
                  controller.handleKey(1007);
                  break;
               case 56:
                  controller.handleKey(1008);
                  break;
               case 57:
                  controller.handleKey(1009);
            }

            if (3 == keyCode || 2 == keyCode) {
               controller.handleKey(1700);
            }

            // Keys 1 and 4 have no case above, so they only send 1800. In phase 2, which reaches
            // this point only with an empty queue, they return to controller.returnMenu instead.
            if (4 == keyCode || 1 == keyCode) {
               if (controller.phase != 2) {
                  controller.handleKey(1800);
                  return;
               }

               this.canvas.menuCache.showMenu(this.canvas.controller.returnMenu);
            }

         } else {
            // Keys 2 and 3 abandon the current view: the slide lock is cleared, countT drops by
            // one and every queued popup is removed before returnMenu is shown.
            controller.moveLocked = 0;
            --controller.countT;

            while(this.canvas.screenQueue.size() != 0) {
               this.canvas.popupsChanged = true;
               this.canvas.screenQueue.removeElementAt(0);
            }

            this.canvas.menuCache.showMenu(this.canvas.controller.returnMenu);
         }
      } else {
         // Reached with a non-empty queue and a key other than 2 or 3, when phase 0 comes with a
         // board mode other than 0 or 3, or the phase is neither 0 nor 2.
         int result = ((Popup)this.canvas.screenQueue.firstElement()).handleKey(keyCode);
         if (result > 0) {
            controller.handleKey(1800);
         }

         if (this.canvas.popupsChanged) {
            this.canvas.requestRedraw();
         }

      }
   }

   public final void update() {
      GameController controller = this.canvas.controller;
      Board board = controller.board;
      this.currentTime = Channel.now();
      long elapsed = this.currentTime - this.lastTime;
      // fall back to a nominal frame time when the clock jumps
      if (elapsed < 0L) {
         elapsed = 100L;
      }

      // Example: a previous time of 5000 and a current one of 5080 give 80, while 7000 would give
      // 2000 and fall back to 100.
      if (elapsed > 1000L) {
         elapsed = 100L;
      }

      this.lastTime = this.currentTime;
      if (controller.phase == 2) {
         controller.chartView.drawStrategyChart(controller, this.tableView);
         // The hint is raised on the first phase 2 update only: chartHintShown then stays 1, and
         // saveState(0) runs on that same pass.
         if (controller.chartHintShown == 0) {
            controller.chartHintShown = 1;
            this.canvas.saveState(0);
            controller.messageBox.set(0, 463);
         }

         if (0 != controller.messageBox.active && 0 == controller.messageBox.done) {
            controller.messageBox.draw();
         }
      }

      if (controller.phase == 0) {
         // while one channel is busy only that channel is advanced
         int busySeat = -1;

         // The lowest-numbered busy channel is picked, so with channels 0 and 2 both busy only
         // channel 0 ticks.
         for(int i = 0; i < 3; ++i) {
            if (board.channels[i].busy != 0) {
               busySeat = i;
               break;
            }
         }

         for(int i = 0; i < 3; ++i) {
            if (busySeat == -1 || i == busySeat) {
               board.channels[i].tick(controller, elapsed, i);
            }
         }
         if (board.mode == 4) this.canvas.menuCache.autosave();   // the host may exit without destroyApp

         if (board.mode != 4) {
            // slots not held by any entry slowly refill towards their maximum
            for(int i = 1; i <= 40; ++i) {
               boolean occupied = false;

               // A slot counts as occupied if any of the nine regions, three per channel, names
               // it.
               for(int j = 0; j < 3; ++j) {
                  Channel ch = board.channels[j];

                  for(int k = 0; k < 3; ++k) {
                     if (i == ch.regions[k].occupant) {
                        occupied = true;
                     }
                  }
               }

               if (!occupied) {
                  CellTable table = board.cells;
                  int slot = i;
                  if (slot >= 0 && slot != 0 && slot < 41) {
                     int maxVal = CellTable.scoreFor(slot);
                     // Each update adds a twentieth of the slot's score, capped by Math.min. With
                     // a maximum of 1000, a slot at 0 gains 50 and is full after 20 updates; a
                     // maximum below 20 gives an increment of 0.
                     int increment = maxVal / 20;
                     int current;
                     if ((current = table.cells[slot].chips.value) < maxVal) {
                        table.cells[slot].chips.value = Math.min(current + increment, maxVal);
                     }
                  }
               }
            }
         }

         if (this.canvas.nextScreen == null) {
            int active = board.findActive();
            if (active >= 0 && active < 3) {
               if (this.canvas.nextScreen != null) {
                  return;
               }

               this.tableView.render(0, active);
            } else {
               // With no active seat the four prompts are switched off and seat is clamped to
               // 0..2, so -1 becomes 0 and 5 becomes 2.
               controller.betChooser.active = 0;
               controller.yesNoPrompt.active = 0;
               controller.actionButtons.active = 0;
               controller.sitPrompt.active = 0;
               byte seat = controller.seat;
               if (seat < 0) {
                  seat = 0;
               }

               if (seat > 2) {
                  seat = 2;
               }

               controller.seat = seat;
               if (controller.moveLocked != 0) {
                  // slide between the two seats over four steps
                  ++controller.slideStep;

                  int xRight;
                  int xLeft;
                  // Example: step 1 with the wrap case draws right at -180 and left at 60; after
                  // step 4 right sits at 0 and the slide stops.
                  if (controller.slideToSeat - controller.slideFromSeat != 1 && (controller.slideToSeat != 0 || controller.slideFromSeat != 2)) {
                     // Any other pair, such as 1 to 0, brings the target seat in from the left:
                     // step 1 draws it at -180 and the old seat at 60.
                     xRight = controller.slideStep * 60 - 240;
                     xLeft = xRight + 240;
                  } else {
                     // A move one seat up, or the wrap from 2 to 0, brings the target in from the
                     // right: step 1 draws it at 180 and the old seat at -60.
                     xRight = (byte)(4 - controller.slideStep) * 60;
                     xLeft = xRight - 240;
                  }

                  this.tableView.render(xRight, controller.slideToSeat);
                  this.tableView.render(xLeft, controller.slideFromSeat);
                  // At step 4 the target sits at 0. Clearing moveLocked sends the next update to
                  // the static branch and lets handleKey accept number and direction keys again.
                  if (controller.slideStep == 4) {
                     controller.moveLocked = 0;
                  }

                  this.tableView.drawStatus(-1);
               } else {
                  this.tableView.render(0, seat);
                  this.tableView.drawStatus(seat);
               }
            }
         }
      }

      if (this.canvas.screenQueue.size() != 0) {
         Popup popup = (Popup)this.canvas.screenQueue.firstElement();
         popup.show();
      }

      this.canvas.scheduleFrame(100L, true);
   }

   public GameTicker(GameCanvas2 canvas) {
      super(canvas);
   }
}
