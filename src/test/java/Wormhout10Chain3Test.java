/*
 * Drives one running Wormhout10Chain3 sketch, started once on the recording data/maore.*, and
 * checks it from the test thread. The sketch calls Crochet.post after every draw on its animation
 * thread: tests queue work there through surLeFil and watch each frame through chaqueImage, while
 * keys go in as KeyEvents through postEvent. attendre polls every 2 ms for up to 60 s, so a stuck
 * wait fails instead of hanging. The file-opening error paths run on separate, never-started
 * sketches whose exit only counts calls, and their numbered messages are read by capturing
 * System.out.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.jogamp.newt.Window;
import processing.core.PApplet;
import processing.event.KeyEvent;

/**
 * Le vrai sketch, lance sous Xvfb sur l'enregistrement data/maore.*, comme le fait main().
 * Les touches arrivent en KeyEvent, traitees par son keyPressed() sur son propre fil.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class Wormhout10Chain3Test {
  /**
   * The five suffixes of one recording; copier copies each maore file under a new base name.
   */
  static final String[] EXTENSIONS = {".xml", "_Pitch.txt", "_Intensity.txt", ".mp3", "256.png"};
  /**
   * Shared by every test, so state left by one test is seen by the next; most tests call
   * recommencer first.
   */
  static final Wormhout10Chain3 sketch = new Wormhout10Chain3();
  static final Crochet crochet = new Crochet();
  /**
   * Heights straight from the png, used as the reference by gris and lisse.
   */
  static BufferedImage carte;

  /** Appele par le sketch apres chaque draw(), sur son fil d'animation. */
  public static class Crochet {
    /**
     * Concurrent because tests add from the JUnit thread while the animation thread drains it.
     */
    final Queue<Runnable> actions = new ConcurrentLinkedQueue<>();
    /**
     * Volatile so that a hook swapped in by a test is seen on the animation thread at its next
     * frame.
     */
    volatile Runnable chaqueImage = () -> { };

    public void post() {
      // All queued actions run before the per-frame hook, so an action queued during a draw runs
      // right after it.
      for (Runnable r; (r = actions.poll()) != null; ) r.run();
      chaqueImage.run();
    }
  }

  @BeforeAll
  static void demarrer() throws Exception {
    carte = ImageIO.read(new File("data/maore256.png"));
    // Registered before runSketch so that post is already called after the first frame.
    sketch.registerMethod("post", crochet);
    PApplet.runSketch(new String[] {"Wormhout10Chain3"}, sketch);
    // Requiring more than two frames means the tests never look at a sketch that has not drawn
    // yet.
    attendre(() -> sketch.FichierOuvert && sketch.frameCount > 2, "ouverture de maore");
  }

  static void attendre(BooleanSupplier condition, String quoi) {
    long fin = System.currentTimeMillis() + 60_000;
    while (!condition.getAsBoolean()) {
      // The condition is tested before the deadline, so a condition that turns true at the limit
      // still passes.
      assertTrue(System.currentTimeMillis() < fin, "delai depasse: " + quoi);
      try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  /** Execute r entre deux images, sur le fil du sketch, et attend qu'il soit fait. */
  static void surLeFil(Runnable r) throws Exception {
    // get blocks until the sketch thread has run r, rethrows its exception wrapped in an
    // ExecutionException, and throws TimeoutException if no frame comes within 60 s.
    FutureTask<Void> tache = new FutureTask<>(r, null);
    crochet.actions.add(tache);
    tache.get(60, TimeUnit.SECONDS);
  }

  static void touche(char c) {
    // key and keyCode are both c, and no native event is attached.
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, c, c));
  }

  static void images(int n) {
    // Counted from the frame current at the call, so images(3) waits for three new frames.
    int f = sketch.frameCount;
    attendre(() -> sketch.frameCount >= f + n, n + " images");
  }

  /** R, puis attend que la lecture reparte du debut. */
  static void recommencer() {
    AtomicBoolean remis = new AtomicBoolean();
    // compareAndSet(false, ...) can only turn the flag from false to true, so it latches once a
    // frame with IndexXML == -1 is seen and later frames cannot clear it.
    crochet.chaqueImage = () -> remis.compareAndSet(false, sketch.IndexXML == -1);
    touche('r');
    // Requiring the -1 frame first keeps an IndexXML of 0 from before the key press from ending
    // the wait too early.
    attendre(() -> remis.get() && sketch.IndexXML == 0 && !sketch.Pause, "recommencer");
    crochet.chaqueImage = () -> { };
  }

  static String sortie(Runnable r) {
    PrintStream avant = System.out;
    ByteArrayOutputStream tampon = new ByteArrayOutputStream();
    // Autoflush sends each println to the buffer, and the finally restores the real stream even if
    // r throws.
    System.setOut(new PrintStream(tampon, true));
    try {
      r.run();
    } finally {
      System.setOut(avant);
    }
    return tampon.toString();
  }

  static float gris(int x, int y) {
    // Blue channel over 8, giving 0 to 31.875; a pixel 0x808080 gives 128 / 8 = 16.
    return (carte.getRGB(x, y) & 0xff) / 8f;
  }

  /** La hauteur en (x, y) apres n lissages de la carte du png (les bords ne bougent pas). */
  static float lisse(int n, int x, int y) {
    // Each pass weights the centre 2 and the four neighbours 1, over 6; n = 1 at (1,1) gives
    // (2·g(1,1) + g(2,1) + g(0,1) + g(1,2) + g(1,0)) / 6. The recursion makes 5^n calls.
    if (n == 0 || x == 0 || y == 0) return gris(x, y);
    return (2 * lisse(n - 1, x, y) + lisse(n - 1, x + 1, y) + lisse(n - 1, x - 1, y)
        + lisse(n - 1, x, y + 1) + lisse(n - 1, x, y - 1)) / 6;
  }

  /** Un sketch qui n'est pas demarre, dont exit() ne fait que compter ses appels. */
  static Wormhout10Chain3 nonDemarre(AtomicInteger sorties) {
    // exit is overridden so that an error path counts a call instead of ending the test run.
    Wormhout10Chain3 s = new Wormhout10Chain3() {
      public void exit() {
        sorties.incrementAndGet();
      }
    };
    s.sketchPath();  // le dossier du sketch, comme runSketch le fixe
    return s;
  }

  static void copier(Path dossier, String nom) throws Exception {
    // Files.copy fails if a target already exists, so each call needs a fresh folder or name.
    for (String e : EXTENSIONS) Files.copy(Path.of("data/maore" + e), dossier.resolve(nom + e));
  }

  @Test
  @Order(1)  // l'etat du demarrage, avant toute touche
  void ouvreLEnregistrementParDefaut() throws Exception {
    assertEquals(5, sketch.NombreSegment);
    assertEquals(800, sketch.width);
    assertEquals(600, sketch.height);
    // la carte vient du png, lissee deux fois (un coin ou le ver ne va pas)
    assertEquals(lisse(2, 1, 1), sketch.hm[1][1], 1e-4);
    float t = sketch.Temps;
    attendre(() -> sketch.Temps > t, "le temps avance");
    // Title read from the NEWT window: the name, the seconds and the fps, separated by five spaces
    // each.
    String titre = ((Window) sketch.getSurface().getNative()).getTitle();
    assertTrue(titre.matches("maore     [0-9.]+ sec     [0-9.]+ fps"), titre);
  }

  @Test
  void ouvreLeFichierChoisiOuRefuseLAnnulation(@TempDir Path dossier) throws Exception {
    copier(dossier, "essai");
    File choisi = dossier.resolve("essai.xml").toFile();
    // Run between frames so the reload never overlaps a draw.
    surLeFil(() -> sketch.fileSelected(choisi));
    assertEquals(choisi.getAbsolutePath(), sketch.NomFichierXML);
    // The map path is the chosen file's folder plus base name plus "256.png".
    assertEquals(dossier.resolve("essai256.png").toString(), sketch.NomFichierCarte);
    assertEquals("essai", sketch.Nom);
    assertTrue(sketch.FichierOuvert);
    // maore is reopened so that later tests run on the default recording.
    surLeFil(() -> sketch.fileSelected(new File("data/maore.xml").getAbsoluteFile()));

    AtomicInteger sorties = new AtomicInteger();
    Wormhout10Chain3 autre = nonDemarre(sorties);
    // A cancelled choice prints message 1 and calls exit exactly once.
    assertTrue(sortie(() -> autre.fileSelected(null)).contains("1 Pas de fichier XXX.xml ouvert!"));
    assertEquals(1, sorties.get());
  }

  @Test
  void refuseChaqueEnregistrementMalForme(@TempDir Path dossier) throws Exception {
    String xmlSansItems = "<TextGrid>\n  <tiers/>\n</TextGrid>\n";
    String xmlInegal = "<TextGrid>\n  <items>\n    <item><intervals xmin=\"0\" xmax=\"1\">_</intervals></item>\n"
        + "    <item/>\n  </items>\n</TextGrid>\n";
    // Each row holds the expected message prefix, a file suffix and its content. With no suffix
    // the folder stays empty; a suffix without content means a full copy with that file deleted;
    // otherwise only that file is written.
    String[][] cas = {
      {"2 ", null, null}, {"3 ", ".TextGrid", xmlSansItems}, {"4 ", ".xml", "<TextGrid/>"},
      {"5 ", ".xml", xmlSansItems}, {"6 ", ".xml", xmlInegal},
      {"7 ", "_Pitch.txt", null}, {"8 ", "_Intensity.txt", null}, {"9 ", ".mp3", null}, {"10 ", "256.png", null},
    };
    for (int i = 0; i < cas.length; i++) {
      Path ici = Files.createDirectory(dossier.resolve("cas" + i));
      String message = cas[i][0], fichier = cas[i][1], contenu = cas[i][2];
      if (fichier != null && contenu == null) {
        copier(ici, "essai");
        Files.delete(ici.resolve("essai" + fichier));
      } else if (fichier != null) {
        Files.writeString(ici.resolve("essai" + fichier), contenu);
      }
      // Case 3 opens the .TextGrid file; every other case opens essai.xml.
      String ouvert = ici.resolve(".TextGrid".equals(fichier) ? "essai.TextGrid" : "essai.xml").toString();
      AtomicInteger sorties = new AtomicInteger();
      Wormhout10Chain3 autre = nonDemarre(sorties);
      String lu = sortie(() -> autre.Ouverture(ouvert));
      // Prefixes end in a space, so "1 " cannot match a line that starts "10 ".
      assertTrue(lu.lines().anyMatch(l -> l.startsWith(message)), message + "attendu dans:\n" + lu);
      assertEquals(1, sorties.get(), message);
      assertFalse(autre.FichierOuvert, message);
    }
  }

  @Test
  void lesSegmentsViennentDansLOrdre() throws Exception {
    List<String> vus = new CopyOnWriteArrayList<>();
    crochet.chaqueImage = () -> {
      // One line per frame: index, Content2, Ruban and chain size.
      String etat = sketch.IndexXML + " " + sketch.Content2 + " / " + sketch.Ruban + " " + sketch.chain.size();
      // Only changes are recorded, so the list is the sequence of distinct states.
      if (vus.isEmpty() || !vus.get(vus.size() - 1).equals(etat)) vus.add(etat);
    };
    touche('r');
    attendre(() -> vus.stream().anyMatch(s -> s.startsWith("-1 ")) && sketch.Pause, "fin des segments");
    crochet.chaqueImage = () -> { };
    int r = 0;
    while (!vus.get(r).startsWith("-1 ")) r++;
    List<String> apres = vus.subList(r, vus.size());
    // Drops the "-1 " so that avant is the text still shown when playback restarts.
    String avant = apres.get(0).substring(3);
    // le "_" n'apporte rien de neuf; le segment apres lui vient quand son temps est passe
    assertEquals(List.of("-1 " + avant, "0 " + avant, "1 Jeje. / Jeje. 50",
        "2 Mnyoo unachimba udongo. / Mnyoo unachimba udongo. 50", "3 Kwaheri. / Kwaheri. 50", "4 Kwaheri. / Kwaheri. 50"), apres);
    assertEquals("Kwaheri.", sketch.reversed);
  }

  @Test
  void leVerSouleveLaTerreAvecLaVoix() throws Exception {
    recommencer();
    float[] somme = new float[2];
    // Summed between frames, before and after playback; the voice must raise the total by more
    // than 100.
    surLeFil(() -> somme[0] = somme(sketch.hm));
    attendre(() -> sketch.Pause, "fin de la lecture");
    surLeFil(() -> somme[1] = somme(sketch.hm));
    assertTrue(somme[1] > somme[0] + 100, somme[0] + " -> " + somme[1]);
  }

  static float somme(float[][] carte) {
    float s = 0;
    for (float[] ligne : carte) for (float v : ligne) s += v;
    return s;
  }

  @Test
  void lesTouches() throws Exception {
    recommencer();
    touche(' ');
    attendre(() -> sketch.Pause, "pause");
    float t = sketch.Temps;
    images(3);
    // Paused, Temps must not move over three frames.
    assertEquals(t, sketch.Temps);

    int[] pic = new int[2];
    float[] hauteur = new float[1];
    surLeFil(() -> {
      // Only interior cells are searched; the strict > keeps the first highest cell found.
      for (int x = 1; x < sketch.hm.length - 1; x++) for (int y = 1; y < sketch.hm.length - 1; y++) {
        if (sketch.hm[x][y] > sketch.hm[pic[0]][pic[1]]) { pic[0] = x; pic[1] = y; }
      }
      hauteur[0] = sketch.hm[pic[0]][pic[1]];
    });
    touche('e');
    attendre(() -> sketch.hm[pic[0]][pic[1]] < hauteur[0], "lissage du pic");

    touche('l');
    attendre(() -> !sketch.Lumiere, "lumieres eteintes");
    touche('l');
    attendre(() -> sketch.Lumiere, "lumieres allumees");

    // The saved frame lands in the working folder and is deleted afterwards.
    FilenameFilter image = (d, n) -> n.matches("maore-[0-9]+\\.png");
    touche('s');
    attendre(() -> new File(".").list(image).length > 0, "image sauvee");
    for (File f : new File(".").listFiles(image)) Files.delete(f.toPath());

    touche(' ');
    attendre(() -> !sketch.Pause && sketch.Temps > t, "reprise");

    touche('c');
    images(3);
    int[] pixel = new int[1];
    // hmlengthdemi shifts the worm's centred coordinates to pixel indices, row-major with width
    // hm.length.
    surLeFil(() -> pixel[0] = sketch.Image1.pixels[(int) (sketch.Worm.x + sketch.hmlengthdemi)
        + (int) (sketch.Worm.y + sketch.hmlengthdemi) * sketch.hm.length]);
    // Under the worm the pixel must be pure red: red above zero, green and blue zero.
    assertTrue((pixel[0] >> 16 & 0xff) > 0 && (pixel[0] >> 8 & 0xff) == 0 && (pixel[0] & 0xff) == 0, Integer.toHexString(pixel[0]));
    touche('c');

    recommencer();
    // After a restart the height at (1,1) equals the raw png value, unlike the twice-smoothed
    // value seen at start-up.
    assertEquals(gris(1, 1), sketch.hm[1][1], 1e-4);
  }

  @Test
  void finDeLectureApresUneImageLenteEtEspace() throws Exception {
    recommencer();
    // une image plus lente que tout l'enregistrement: le temps passe la fin du fichier d'intensite
    surLeFil(() -> sketch.delay(6000));
    attendre(() -> sketch.Pause, "pause au dernier segment");
    images(3);
    float t = sketch.Temps;
    touche(' ');
    images(5);
    // After resuming, Temps must not go back.
    assertTrue(sketch.Temps >= t, sketch.Temps + " < " + t);
  }
}
