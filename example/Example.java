/*
 * Shows two render components side by side in one frame, the second built with the first as its
 * constructor argument. The main thread waits until both report their resources ready. It then
 * prints renderer facts, a depth value and the frame rate from the first component. Finally it
 * pauses the second, asks for two renders and resumes it before disposing the frame.
 */
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.concurrent.CountDownLatch;

import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.RenderComponent;

public class Example {

  public static void main(String[] args) throws Exception {
    RenderComponent first = new RenderComponent();
    RenderComponent second = new RenderComponent(first);
    // One count per component; each listener counts down once, so the await below returns only
    // after both components have initialised.
    CountDownLatch ready = new CountDownLatch(2);
    for (RenderComponent comp : new RenderComponent[] { first, second }) {
      comp.addResourceInitListener(c -> {
        System.out.println("resources ready for surface " + c.getKey());
        ready.countDown();
      });
    }
    second.setRenderer((window, vp) -> System.out.println(
        "render surface " + window.getKey() + " at " + vp.x + "," + vp.y + " " + vp.w + "x" + vp.h));

    Frame frame = new Frame("nb3d example");
    frame.setLayout(new GridLayout(1, 2));
    frame.add(first);
    frame.add(second);
    frame.setSize(640, 320);
    frame.setVisible(true);
    ready.await();
    // An empty task given to invokeAndWait returns only after the events already queued on the
    // event thread have run, so pending paints finish before the queries.
    EventQueue.invokeAndWait(() -> { });

    System.out.println("render ID: " + first.getRenderID());
    System.out.println("adapter: " + first.getAdapter());
    System.out.println("capabilities: " + first.testRenderCapabilities(IRenderSurface.ALL_CAPS));
    System.out.println("depth at 10,10: " + first.getZValue(10, 10));
    System.out.println("FPS: " + first.getRenderSurface().getFPSTimer().getFPS());

    // The test pausedRendersWaitForTheLastResume expects requests made while paused to produce a
    // single render when the pause is resumed.
    second.pauseRender();
    second.render();
    second.render();
    System.out.println("resuming after two renders asked while paused");
    second.resumeRender();
    EventQueue.invokeAndWait(() -> { });
    frame.dispose();
  }

}
