/*
 * Lines starting with @Player are run by the singleplayer player and bare lines by the console.
 * The player gets unknown-command replies for the four administrative commands but can still read
 * the pregen status. The console is refused when it tries to vote.
 */
package com.brilarel.simpleoptimizer.server;

import com.brilarel.simpleoptimizer.TestGame;

import org.junit.jupiter.api.Test;

class CommandsTest {
    @Test
    void playersBelowLevelTwoCannotRunTheAdministrativeCommandsAndOnlyPlayersVote() throws Exception {
        try (TestGame game = TestGame.singleplayer("permissions")) {
            game.send("@Player /simpleoptimizer analyze", "@Player /simpleoptimizer pregen start", "@Player /simpleoptimizer pregen stop",
                    "@Player /simpleoptimizer restartvote", "@Player /simpleoptimizer pregen status", "/simpleoptimizer vote yes");
            game.await("[Player] Unknown or incomplete command: simpleoptimizer analyze");
            game.await("[Player] Unknown or incomplete command: simpleoptimizer pregen start");
            game.await("[Player] Unknown or incomplete command: simpleoptimizer pregen stop");
            game.await("[Player] Unknown or incomplete command: simpleoptimizer restartvote");
            // pregen status is not administrative, so the player gets its idle reply.
            game.await("[Player] Pregeneration idle.");
            game.await("[Server] Only players can vote.");
        }
    }
}
