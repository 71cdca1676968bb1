// Stand-in for the PeasyCam library (peasy.PeasyCam), which no reachable registry serves.
// Only what Wormhout10Chain3 calls: a camera that looks at a point from a distance, turned by
// dragging the mouse and by rotateX(), moved nearer or farther by the wheel within set bounds.
package peasy;

import processing.core.PApplet;
import processing.core.PMatrix3D;
import processing.core.PVector;
import processing.event.MouseEvent;

public class PeasyCam {
  private final PApplet p;
  private final PVector centre;
  private final PMatrix3D rotation = new PMatrix3D();
  private double distance, minimum = 1, maximum = Double.MAX_VALUE;
  private int sourisX, sourisY;

  public PeasyCam(PApplet p, double lookAtX, double lookAtY, double lookAtZ, double distance) {
    this.p = p;
    centre = new PVector((float) lookAtX, (float) lookAtY, (float) lookAtZ);
    this.distance = distance;
    p.registerMethod("pre", this);
    p.registerMethod("mouseEvent", this);
  }

  public void setMinimumDistance(double d) {
    minimum = d;
    distance = Math.max(distance, d);
  }

  public void setMaximumDistance(double d) {
    maximum = d;
    distance = Math.min(distance, d);
  }

  public void rotateX(double angle) {
    rotation.rotateX((float) angle);
  }

  // avant chaque draw() : la scene vue de la distance courante, selon la rotation courante
  public void pre() {
    PVector oeil = rotation.mult(new PVector(0, 0, (float) distance), null).add(centre);
    PVector haut = rotation.mult(new PVector(0, 1, 0), null);
    p.camera(oeil.x, oeil.y, oeil.z, centre.x, centre.y, centre.z, haut.x, haut.y, haut.z);
  }

  public void mouseEvent(MouseEvent e) {
    if (e.getAction() == MouseEvent.DRAG) {
      // Here a drag with any button rotates. In PeasyCam only a left drag rotates, while right and
      // middle drags zoom and pan.
      rotation.rotateY(-(e.getX() - sourisX) * 0.01f);
      rotation.rotateX((e.getY() - sourisY) * 0.01f);
    } else if (e.getAction() == MouseEvent.WHEEL) {
      distance = Math.min(maximum, Math.max(minimum, distance * (1 + 0.1 * e.getCount())));
    }
    sourisX = e.getX();
    sourisY = e.getY();
  }
}
