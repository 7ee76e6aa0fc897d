/*
 * Checks RenderComponent against the native library. show adds a component to the shared frame on
 * the event thread and polls until it is initialised. Resource-init listeners append each
 * component to d_inits, so order and repeats of initialisation can be asserted. The frame is
 * disposed after each test.
 */
package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RenderComponentTest {

  private final Frame d_frame = new Frame();
  private final List<RenderComponent> d_inits = new ArrayList<>();

  @AfterEach
  void dispose() {
    d_frame.dispose();
  }

  /**
   * Runs the task on the event thread and rethrows its exception, wrapped in ExecutionException by
   * get.
   */
  private static <T> T onEdt(Callable<T> task) throws Exception {
    FutureTask<T> future = new FutureTask<>(task);
    EventQueue.invokeAndWait(future);
    return future.get();
  }

  private RenderComponent show(RenderComponent comp) throws Exception {
    // Added before the component is shown so its first init is recorded.
    comp.addResourceInitListener(d_inits::add);
    EventQueue.invokeAndWait(() -> {
      // One row with any number of columns, so every component shown gets its own cell.
      d_frame.setLayout(new GridLayout(1, 0));
      d_frame.add(comp);
      d_frame.setSize(400, 300);
      d_frame.setVisible(true);
      d_frame.validate();
    });
    // Polls every 10 ms for up to 10 s, failing with "never painted" if initialisation never
    // happens.
    long end = System.currentTimeMillis() + 10000;
    while (!onEdt(comp::isInitialized)) {
      assertTrue(System.currentTimeMillis() < end, "never painted");
      Thread.sleep(10);
    }
    return comp;
  }

  @Test
  void sizeReachesTheNativeSurfaceEvenPastAFullBuffer() {
    RenderComponent comp = new RenderComponent();
    comp.setSize(120, 80);
    assertEquals(120, comp.getRenderSurface().getWidth());
    assertEquals(80, comp.getRenderSurface().getHeight());
    // Per the test's name, these 10000 resizes outgrow the write buffer; the last size must still
    // read back as 10000 by 10001.
    for (int i = 1; i <= 10000; i++) {
      comp.setBounds(0, 0, i, i + 1);
    }
    assertEquals(10000, comp.getRenderSurface().getWidth());
    assertEquals(10001, comp.getRenderSurface().getHeight());
  }

  @Test
  void rootPanelComesBackAsSet() {
    RenderComponent comp = new RenderComponent();
    // A fresh component already has a RenderPanel root; after a set and updateLayout the same
    // instance comes back.
    assertTrue(comp.getRootPanel() instanceof RenderPanel);
    RenderPanel panel = new RenderPanel();
    comp.setRootPanel(panel);
    comp.updateLayout();
    assertSame(panel, comp.getRootPanel());
  }

  @Test
  void rendererFactsAreReadInOrder() {
    RenderComponent comp = new RenderComponent();
    // The exact values are asserted in the order they are read back.
    IRenderSurface.OpenGLInfo info = comp.getOpenGLInfo();
    assertEquals("nb3d stand-in no drawing", comp.getRenderID());
    assertEquals("2.1.3 stand-in 2 1 3 stub-gl", text(info.version));
    assertEquals("1.20.5 1 20 5 stub-glsl", text(info.glslVersion));
    assertEquals(7, info.build);
    assertEquals(IRenderSurface.Adapter.UNKNOWN, comp.getAdapter());
    // Of all capabilities, only context sharing is reported.
    assertEquals(IRenderSurface.CAP_CONTEXT_SHARING,
        comp.testRenderCapabilities(IRenderSurface.ALL_CAPS));
  }

  private static String text(IRenderSurface.VersionInfo v) {
    return v.versionStr + " " + v.version.major + " " + v.version.minor + " "
        + v.version.release + " " + v.vendorVer;
  }

  @Test
  void paintInitialisesOnceAndRendersItsSize() throws Exception {
    RenderComponent comp = new RenderComponent();
    List<Viewport> vps = new ArrayList<>();
    comp.setRenderer((window, vp) -> {
      assertSame(comp.getRenderSurface(), window);
      vps.add(vp);
    });
    show(comp);
    onEdt(() -> {
      comp.paint(null);
      comp.addResourceInitListener(d_inits::add);
      return null;
    });
    // With one init, the second entry can only come from the listener added after initialisation,
    // so a late listener is called at once and paint(null) adds no new init.
    assertEquals(List.of(comp, comp), d_inits);
    // The last render covers the whole component from 0,0.
    Viewport vp = vps.get(vps.size() - 1);
    assertEquals("0 0 " + comp.getWidth() + " " + comp.getHeight(),
        vp.x + " " + vp.y + " " + vp.w + " " + vp.h);
    assertTrue(comp.getRenderSurface().getFPSTimer().getFPS() > 0);
  }

  @Test
  void pausedRendersWaitForTheLastResume() throws Exception {
    AtomicInteger renders = new AtomicInteger();
    RenderComponent comp = show(new RenderComponent());
    // Set after show, so only renders from here on are counted.
    comp.setRenderer((window, vp) -> renders.incrementAndGet());
    // Trace: resume at count 0 renders nothing; two pauses then render marks one owed; first
    // resume leaves count 1, giving 0; second resume reaches 0 and pays the owed render, giving 1;
    // pause/resume with nothing owed stays 1; a forced resume gives 2.
    List<Integer> counts = onEdt(() -> {
      List<Integer> seen = new ArrayList<>();
      comp.resumeRender();
      comp.pauseRender();
      comp.pauseRender();
      comp.render();
      comp.resumeRender();
      seen.add(renders.get());
      comp.resumeRender();
      seen.add(renders.get());
      comp.pauseRender();
      comp.resumeRender();
      seen.add(renders.get());
      comp.pauseRender();
      comp.resumeRender(true);
      seen.add(renders.get());
      return seen;
    });
    assertEquals(List.of(0, 1, 1, 2), counts);
  }

  @Test
  void depthIsReadFromTheNativeSide() throws Exception {
    // The depth at 3,4 is expected to be 1.0.
    assertEquals(1.0f, show(new RenderComponent()).getZValue(3, 4));
  }

  @Test
  void sharingWorksWhicheverIsShownFirst() throws Exception {
    RenderComponent first = new RenderComponent();
    RenderComponent second = new RenderComponent(first);
    show(first);
    show(second);
    RenderComponent third = new RenderComponent();
    RenderComponent fourth = new RenderComponent(third);
    show(fourth);
    show(third);
    assertEquals(List.of(first, second, fourth, third), d_inits);
    RenderComponent without = show(new RenderComponent(new RenderWindow(null)));
    assertFalse(d_inits.contains(without));
  }

  @Test
  void removalFreesAndReAddingInitialisesAnew() throws Exception {
    // Removing the component from the frame clears isInitialized. A component built on the freed
    // surface never inits, and showing comp again inits it a second time.
    RenderComponent comp = show(new RenderComponent());
    onEdt(() -> {
      d_frame.remove(comp);
      return null;
    });
    assertFalse(comp.isInitialized());
    RenderComponent sharingFreed = show(new RenderComponent(comp.getRenderSurface()));
    show(comp);
    assertEquals(List.of(comp, comp), d_inits);
    assertFalse(d_inits.contains(sharingFreed));
  }

  @Test
  void waitCursorOfTheParentShows() throws Exception {
    RenderComponent comp = show(new RenderComponent());
    // The component has no cursor of its own, so under AWT it reports the frame's wait cursor.
    d_frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    assertEquals(Cursor.WAIT_CURSOR, comp.getCursor().getType());
  }

}
