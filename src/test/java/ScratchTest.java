import org.junit.Test;
public class ScratchTest {
  @Test public void restartAtPrompt() throws Exception {
    for (int round = 0; round < 3; round++) {
      Phone.start();
      long t0 = System.currentTimeMillis();
      Phone.waitUntil("prompt", () -> GameScreen.state == 9, 8000);
      System.out.println("ROUND " + round + " prompt at " + (System.currentTimeMillis()-t0) + " thread " + GameScreen.gameThread);
      if (round == 1) { Phone.tap(Phone.FIRE); Thread.sleep(500); System.out.println("ROUND 1 state=" + GameScreen.state + " hasSave=" + GameScreen.hasSave); }
      Thread t = GameScreen.gameThread;
      long s0 = System.currentTimeMillis();
      Phone.stop();
      System.out.println("ROUND " + round + " stopped in " + (System.currentTimeMillis()-s0) + " alive=" + t.isAlive() + " stuck=" + Phone.lastStuckThreadTrace);
    }
  }
}
