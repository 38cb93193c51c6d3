/*
 * Runs as a background loop that drives a loading state machine kept in PlayerManager's loadState.
 * States 1 to 3 load the player's own role in order, one step per pass: resources, then parts,
 * then actions. State 4 picks a player that is neither loaded nor already queried, sends a look
 * request for it and moves to state 5. State 5 returns to state 4 once three seconds have passed.
 * Each pass sleeps 100 ms and then waits in 300 ms steps for as long as paused is set. The loop
 * ends when running is cleared.
 */
import java.util.Enumeration;

final class PlayerLoadThread extends Thread
{
    private final PlayerManager manager;

    PlayerLoadThread(final PlayerManager manager) {
        this.manager = manager;
    }

    public final void run() {
        // running is only checked at the top of each pass, and the paused wait below does not
        // check it, so the thread stays alive while paused.
        while (this.manager.running) {
            final PlayerManager obj = this.manager;
            switch (obj.loadState) {
                case 1: {
                    obj.ownRole.loadResources();
                    final EffectSprite role = obj.ownRole;
                    // The flag is set only after loadResources returns, marking the resources as
                    // ready.
                    role.resourcesLoaded = true;
                    obj.loadState = 2;
                    break;
                }
                case 2: {
                    obj.ownRole.loadParts();
                    obj.ownRole.initParts();
                    obj.loadState = 3;
                    break;
                }
                case 3: {
                    obj.ownRole.loadActions();
                    obj.ownRole.initActions();
                    obj.loadState = 4;
                    break;
                }
                case 4: {
                    // Request info for the first player that is neither loaded nor already queried
                    final Enumeration elements = obj.players.elements();
                    // If every player is already loaded or queried, the state stays at 4 and the
                    // check is repeated on the next pass.
                    boolean allDone = true;
                    EffectSprite sprite = null;
                    while (elements.hasMoreElements()) {
                        sprite = (EffectSprite)elements.nextElement();
                        if (!sprite.loaded && !sprite.queried) {
                            allDone = false;
                            break;
                        }
                    }
                    if (!allDone) {
                        GameEngine.sendLookRequest(sprite.id);
                        sprite.queried = true;
                        // The send time recorded here is what state 5 measures its timeout from.
                        obj.loadState = 5;
                        obj.lastTime = System.currentTimeMillis();
                        break;
                    }
                    break;
                }
                case 5: {
                    // Stop waiting for the answer after three seconds
                    if (System.currentTimeMillis() - obj.lastTime > 3000L) {
                        GraphicsHelper.printLine("state_querywait cast longtime , set to next ");
                        final PlayerManager playerManager = obj;
                        playerManager.loadState = 4;
                        break;
                    }
                    break;
                }
            }
            try {
                // Sets the pace of the state machine to at most one step every 100 ms.
                Thread.sleep(100L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (this.manager.paused) {
                try {
                    Thread.sleep(300L);
                }
                catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
