/*
 * Plays a speech recording as a 3D scene driven by a Praat TextGrid exported as XML. Ouverture,
 * reached from setup or from the file dialog callback, checks and loads the XML. It also loads
 * pitch and intensity text files, an mp3 and a 256.png height map that share the XML's base name.
 * FinOuverture then starts the audio and sets FichierOuvert, which gates the scene drawing. Each
 * frame, draw derives elapsed seconds without pauses, advances through intervals whose xmax has
 * passed and reads the intensity row for that time. A wandering worm then raises and smooths the
 * height map, and draw renders the terrain, the current transcription and a mouse-following chain
 * of letter tiles.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.io.File;
import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.XML;


/**
 * Wormhout10Chain3.java
 * <p/>
 * chargement a partir du XML genere par Praat (textGrid)
 * <p/>
 * camera pour se deplacer
 * fichier audio en entree
 */


public class Wormhout10Chain3 extends PApplet {

  /**
   * Base name looked for in the data folder at startup; Ouverture overwrites it with the resolved
   * XML name.
   */
  String NomFichierXML = "maore.xml";


  boolean Lumiere = true;
  boolean Couleur = false;
  boolean Verbose = false;

  /**
   * Parallel interval arrays from the first and second tiers; Ouverture rejects files where their
   * lengths differ because draw indexes both with IndexXML.
   */
  XML[] Traduction;
  XML[] Transcription;
  int NombreSegment;

  String[] LignesPitch;
  String[]  LignesIntensity;
  /**
   * Parsed columns of one text line: column 0 is time in seconds, column 1 the value.
   */
  float[] LignePitch;
  float[] LigneIntensity;
  boolean FichierOuvert = false;
  Minim minim;
  AudioPlayer player;

  PeasyCam pcam;

  /**
   * hm holds the height per grid cell and hm2 is scratch, so smoothing reads old neighbour values
   * while writing new ones; hmlengthdemi (128) maps the worm's centred coordinates to cell
   * indices.
   */
  float[][] hm = new float[256][256];
  float[][] hm2 = new float[256][256];
  int hmlengthdemi = hm.length/2;


  /**
   * Divisor applied to both points in the distance tests, so a radius of 3 there spans 6 grid
   * cells.
   */
  float M = 2;

  /**
   * Temps is playback seconds; TempsPause is the millis() origin pushed forward by each pause's
   * length, and TempsDebutPause marks when the current pause began.
   */
  boolean Pause = false;
  float Temps, TempsPause=0,TempsDebutPause=0;

  PFont maFonte;


  /**
   * Worm starts at the grid centre (0,0) with heading 0 and no turn rate.
   */
  Maker Worm = new Maker();

  float wormTemp;

  /**
   * Shared loop counters reused by HeightMap, temGen, paintLandscape and Lissage, so none of these
   * can call another from inside its loops.
   */
  int x, y;
  int Alea;
  float Distance, h;
  PImage Image1;
  int MonPixel;
  /**
   * Holds -1 before playback so the first Temps > xmax test moves to interval 0.
   */
  int IndexXML = 0;
  int Segment;
  float  xmin, xmax;
  String Content1 = "", Content2 = "", Content = "", Nom = "";

  /**
   * Intensite is the scaled loudness that raises the worm's cells; Facteur converts seconds into
   * an intensity-file row.
   */
  float Intensite, Facteur;



  public void settings() {
    size(800, 600, P3D);
  }

  public void setup() {
    // Orbit camera looks at the window centre from 500 units, zoom limited to 50–1000, tilted a
    // quarter turn so the terrain is seen at an angle.
    pcam = new PeasyCam(this, width/2, height/2, 0, 500);
    pcam.setMinimumDistance(50);
    pcam.setMaximumDistance(1000);

    pcam.rotateX(-QUARTER_PI);


    noStroke();

    frameRate(60);



    maFonte = loadFont("ArialMT-12.vlw");


    println("hm.length = " + hm.length);



    // Placeholder text so the letter chain has characters before the first interval replaces it.
    Ruban = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";

    reversed = reverseWords(Ruban);

    // Load a smooth font
    // The vlw file in the data directory is 120 points
    font = loadFont("Aller-Light-120.vlw");

    // Links are added one at a time because each Chain constructor fetches its predecessor from
    // this list at id-1.
    chain = new ArrayList<Chain>();
    for (int i=0; i<num; i++) {
      chain.add(new Chain(i));
    }


    // If the default XML is in the data folder it opens directly; otherwise the dialog calls
    // fileSelected later, and draw runs with FichierOuvert false until loading finishes.
    File f = new File(dataPath(NomFichierXML));
    if (f.exists() ) {
      // there is a XML file nammed NomFichierXML
      Ouverture(NomFichierXML);
      // Window title prefix is the text before the first dot of the file name.
      Nom = split(f.getName(), '.')[0];
    } 
    else {    
      // no file nammed NomFichierXML
      // an "Open" dialog box will prompt the user to select a XML file
      // the callback will be given the selected File object
      selectInput("select the XML File (format Praat textGrid):", "fileSelected");
    }
  }
  // End setup



  public void draw() {
    background(100, 100, 200);
    if (Lumiere) lights();

    // si en pause, ne pas actualiser les pitch et les textes


    if (! Pause) Temps = (millis() - TempsPause) / 1000;


    // The scene is not drawn until FinOuverture sets this; before that only the background and
    // title update.
    if (FichierOuvert) {


      // As soon as the last interval is current, the next frame pauses the timeline rather than
      // waiting for its xmax.
      if (IndexXML < NombreSegment - 1) {
        // Advances at most one interval per frame, so when several boundaries pass at once the
        // text catches up over the following frames.
        if (Temps > xmax) {
          IndexXML ++;
          Content = Traduction[IndexXML].getContent();
          if (Verbose) println();
          if (Verbose) println("IndexXML = " + IndexXML );
          // Intervals with no content or "_" only move the boundary forward, leaving the previous
          // text and chain on screen.
          if (Content == null) {
            xmax = Traduction[IndexXML].getFloat("xmax");
          } 
          else if (Content.equals("_")) {
            // si c'est un "_"
            xmax = Traduction[IndexXML].getFloat("xmax");
          } 
          else {
            if (! Pause) {
              Segment = Traduction[IndexXML].getInt("n");
              xmin = Traduction[IndexXML].getFloat("xmin");
              xmax = Traduction[IndexXML].getFloat("xmax");


              // Content1 is the first tier's text and Content2 the second tier's at the same
              // index; only Content2 is shown and spelled by the chain.
              Content1 = trim(Content);
              Content2 = trim(Transcription[IndexXML].getContent());

              println(Content1);
              println(Content2);

              Ruban = Content2;
              reversed = reverseWords(Ruban);
              // A fresh list is assigned before the loop so each constructor finds its predecessor
              // in the new list.
              chain = new ArrayList<Chain>();
              for (int i=0; i<num; i++) {
                chain.add(new Chain(i));
              }
            }
          }
        }
      } 
      else {
        // Records the pause start only on the first such frame, so a later unpause measures the
        // whole pause.
        if (! Pause) TempsDebutPause = millis();
        Pause = true;
      }



      // Row index is Temps * Facteur: at 2.5 s with 100 rows per second, row 250; past the file
      // end the last computed intensity is kept.
      if (PApplet.parseInt(Temps * Facteur) < LignesIntensity.length) {
        // Columns in the intensity file are separated by three spaces.
        LigneIntensity = PApplet.parseFloat(split(LignesIntensity[PApplet.parseInt(Temps * Facteur) ], "   "));
        Intensite = LigneIntensity[1];            // Intensity en dB  

        //facteur de reduction de 12:1
        Intensite = (Intensite  - 40) / 12; 
        // Below 40 dB the value would go negative, so the clamp keeps the worm from lowering
        // cells; 70 dB gives (70-40)/12 = 2.5.
        Intensite = max(Intensite, 0);
      }







      // Terrain is centred on the window; the transcription box is then moved 200 left and 60 up
      // in z so it sits under the ground.
      pushMatrix();
      translate(width/2, height/2);

      if (! Pause) temGen(); // si pause ne pas générer ou creuser

      paintLandscape();
      textFont(maFonte, 12);
      fill(0, 255, 0);
      textAlign(CENTER);
      translate(-200, 0, 60);

      text(Content2, 0, 220, 400, 100);  // texte sous le sol


      popMatrix();


      // par dessus le pitch une courbe qui tourne
      pushMatrix();
      // The chain gets its own matrix, 70 units up in z, so the terrain translation does not apply
      // to it.
      translate(0, 0, 70);


      // Cycle through all the polygons, drawing each one of them 

      if (! Pause) {
        // update runs inside this translated matrix, so the screen positions it stores reflect
        // this offset and the camera.
        for (int i = 0; i < chain.size(); i++) {
          Chain p = (Chain) chain.get(i);
          p.update();
        }
      }


      // Drawn from tail to head, stopping before index 0, whose predecessor is itself.
      for (int i = chain.size()-1; i > 0; i--) {
        Chain t = (Chain) chain.get(i);
        t.draww();
      }
      popMatrix();
    }




    // Seconds and frame rate are truncated to one decimal, e.g. 12.37 shows as 12.3.
    surface.setTitle(Nom + "     " + (PApplet.parseInt(Temps*10 )/10.0f) +" sec" + "     " + (PApplet.parseInt(10*frameRate)/10.0f) + " fps");
  }


  public void keyPressed() {
    if (key == ' ') {
      // Pausing stops audio and notes the time; resuming adds the pause length to TempsPause so
      // Temps continues where it stopped.
      Pause = !Pause;
      if (Pause) {
        player.pause();
        TempsDebutPause = millis();
      }
      else {
        player.play();  
        TempsPause += millis() - TempsDebutPause ;
      }
    }
    else if ((key == 'e') || (key == 'E')) {
      Lissage();
    }
    else if ((key == 'r') || (key == 'R')) {
      // Restart reloads the map from the PNG, resets the interval cursor as at first load and
      // restarts audio with Temps back at 0.
      generateLandscape();
      xmax = 0;
      IndexXML = -1;
      Pause = false;
      TempsPause = millis();

      PlayerAudioDebut();
    }
    else if ((key == 'c') || (key == 'C')) {
      Couleur = ! Couleur;
    }


    else if ((key == 's') || (key == 'S')) {
      saveFrame(Nom + "-" + frameCount + ".png");
    }
    else if ((key == 'l') || (key == 'L')) {
      Lumiere = ! Lumiere;
    }
  }


  public void generateLandscape() {  
    // Image1 is both the source of heights and the per-cell colour buffer that temGen repaints and
    // paintLandscape reads.
    Image1 = loadImage(NomFichierCarte);
    Image1.loadPixels();
    HeightMap();
  }

  public void HeightMap() {
    for (x=0; x<hm.length; x++) {
      for (y=0; y<hm.length; y++) {
        // Indexing assumes a 256-pixel-wide image; brightness 0–255 becomes height 0–31.875, and
        // the *8 in temGen's colours maps back to the same scale.
        hm[x][y] = brightness(Image1.pixels[x + y * hm.length])/8;
      }
    }
  }




  public void temGen() {
    // Moves one unit per frame along the heading; the turn rate takes a random step of up to 0.1
    // and is divided by 1.3, keeping it small and drifting.
    Worm.x += sin(Worm.wormTheta);
    Worm.y += cos(Worm.wormTheta);
    Worm.wormTheta += Worm.wormThetaDelta;
    Worm.wormThetaDelta += random(-.1f, .1f);
    Worm.wormThetaDelta /= 1.3f;

    // turn away from the border
    if (Worm.x > hmlengthdemi-10) {
      // Within 10 cells of any edge the heading turns a quarter turn; only the first matching edge
      // applies per frame, and the turn repeats each frame until the worm is back inside.
      Worm.wormTheta -= HALF_PI;
    } 

    else if (Worm.x < -hmlengthdemi+10) {
      Worm.wormTheta -= HALF_PI;
    } 
    else  if (Worm.y > hmlengthdemi-10) {
      Worm.wormTheta -= HALF_PI;
    } 
    else  if (Worm.y < -hmlengthdemi+10) {
      Worm.wormTheta -= HALF_PI;
    }


    // raise the worm's cell and its 4 neighbours according to the intensity
    x = parseInt(Worm.x + hmlengthdemi);
    // Adding 128 turns centred coordinates into indices, e.g. Worm.x = -5.7 gives cell 122.
    y = parseInt(Worm.y + hmlengthdemi);
    // With Intensite 2.5, h is 7.5: the centre cell gains 11.25 and each of its four neighbours
    // 7.5.
    h = Intensite*3;
    hm[x][y] = hm[x][y] +h*1.5f; 


    // x and y step to each neighbour and back, ending on the centre cell.
    x--;
    hm[x][y] = hm[x][y] +h; 
    x++;
    x++;
    hm[x][y] = hm[x][y] +h; 
    x--;
    y--;
    hm[x][y] = hm[x][y]+h; 
    y++;
    y++;
    hm[x][y] = hm[x][y]+h; 

    // Smooths cells within radius 3 in M-scaled units, up to 6 cells from the worm: each becomes
    // (2*self + four neighbours)/6, and its pixel is repainted grey or, with Couleur, red.
    for (x=1; x<hm.length-1; x++) {
      for (y=1; y<hm.length-1; y++) {
        Distance = dist((x-hmlengthdemi)/M, (y-hmlengthdemi)/M, Worm.x/M, Worm.y/M); 
        if (Distance < 3) {
          hm2[x][y] = (2*hm[x][y] + hm[x+1][y] +hm[x-1][y] +hm[x][y+1] +hm[x][y-1])/6; 

          if (Couleur) {
            Image1.pixels[x + y * hm.length] = color(hm2[x][y]*8, 0, 0 );
          }
          else {
            Image1.pixels[x + y * hm.length] = color(hm2[x][y]*8);
          }
        }
      }
    }

    // Copying back in a second pass means each smoothed cell used unsmoothed neighbours; the same
    // radius test limits the copy to cells whose hm2 was just written.
    for (x=1; x<hm.length-1; x++) {
      for (y=1; y<hm.length-1; y++) {
        Distance = dist((x-hmlengthdemi)/M, (y-hmlengthdemi)/M, Worm.x/M, Worm.y/M); 
        if (Distance < 3 ) {
          hm[x][y] = hm2[x][y];
        }
      }
    }
  }








  public void paintLandscape() {
    noStroke();
    // Drawn at double size; each column is one QUADS shape of unit cells whose corner heights come
    // from hm and colour from the cell's pixel, leaving out a 3- to 5-cell border.
    scale(2.0f);
    for (x=3; x<hm.length-5; x++) {
      beginShape(QUADS); 
      for (y=3; y<hm.length-5; y++) {
        fill(Image1.pixels[x + y * hm.length]);
        vertex(x-hmlengthdemi, y-hmlengthdemi, hm[x][y]);
        vertex(x+1-hmlengthdemi, y-hmlengthdemi, hm[x+1][y]);
        vertex(x+1-hmlengthdemi, y+1-hmlengthdemi, hm[x+1][y+1]);
        vertex(x-hmlengthdemi, y+1-hmlengthdemi, hm[x][y+1]);
      }
      endShape(CLOSE);
    }
    // Undoes the doubling so later drawing in the same matrix is at normal size.
    scale(.5f);
  }












  public void Lissage() {
    // Whole-map form of temGen's smoothing, excluding border cells; run twice after loading and on
    // the e key.
    for (x=1; x<hm.length-1; x++) {
      for (y=1; y<hm.length-1; y++) {
        hm2[x][y] = (2*hm[x][y] + hm[x+1][y] +hm[x-1][y] +hm[x][y+1] +hm[x][y-1])/6;
      }
    }
    for (x=1; x<hm.length-1; x++) {
      for (y=1; y<hm.length-1; y++) {
        hm[x][y] = hm2[x][y];
      }
    }

    println("Lissage");
  }



  class Maker {
    /**
     * Worm position in centred grid units, heading and per-frame turn rate, all read and written
     * by temGen.
     */
    float x, y, wormTheta, wormThetaDelta;
  }



  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////// D E B U T     C H A I N 



  public void FinOuverture() {
    // on vient de charger le Landscape
    
    
    minim = new Minim(this);

    // gets the song out of the data folder
    player = minim.loadFile(NomFichierAudio, 1024);


    // Once this is true, draw starts advancing intervals and rendering the scene.
    FichierOuvert = true;

    // With xmax 0 and IndexXML -1, the first frame with Temps > 0 advances to interval 0.
    xmax = 0;
    // Index du premier element qui va être lu
    IndexXML = -1;

    // Rows per second of the intensity file, using LigneIntensity as Ouverture left it (the last
    // line): 1000 lines ending at 10 s give 100.
    Facteur = LignesIntensity.length / LigneIntensity[0];
    Lissage();
    Lissage();
    player.play();
    // Set right after play so Temps counts from the start of the audio.
    TempsPause = millis();
  }



  public void PlayerAudioDebut() {
    // The current player is closed and the file reloaded so playback restarts from the beginning.
    player.close();
    // gets the song out of the data folder
    player = minim.loadFile(NomFichierAudio, 1024);
    player.play();
    TempsPause = millis();
  }


  ArrayList chain = new ArrayList<Chain>();         //The ArrayList of Polygons 
  PFont font;



  String Ruban;
  String plain, reversed;
  /**
   * Number of links; letters repeat when the text is shorter than this.
   */
  int num = 50;

  XML xml1;
  XML kid1;
  XML kid2;
  XML[] kid1Data;
  XML[] kidkid1Data;
  XML[] kidkid1intervals;
  XML[] kidkid1intervalsxmax;




  class Chain {
    PVector pos;
    Chain n;
    int id;
    float d, theta;
    float x1, x2, y1, y2;
    PGraphics mapa;

    /**
     * Link 0 is its own predecessor and follows the mouse; every other link follows the link
     * before it, which must already be in chain.
     */
    Chain(int id_) {
      id = id_;
      if (id == 0) {
        n=this;
      }
      else {
        n= (Chain) chain.get(id-1);
      }

      // Create a 120x120 graphics buffer for the letter
      mapa = createGraphics(120, 120, JAVA2D);
      // Draw the letter to the buffer
      mapa.beginDraw();
      mapa.textFont(font, 120);
      // Text is now red
      mapa.fill(255, 0, 0);
      mapa.textAlign(CENTER);
      // Letters are taken from the end: with text "abc", link 0 gets c, link 1 b, link 2 a, link 3
      // c again.
      mapa.text(reversed.charAt( reversed.length()-1-(id % reversed.length())), mapa.width/2, mapa.height-30);
      mapa.endDraw();


      theta = 0;
      // All links start at one point left of the window, so d is 0 and tiles stay transparent
      // until they spread.
      pos = new PVector(-90, height/2);
    }

    public void update() {
      if (id == 0) {
        // The head closes about 91% of the gap to the mouse per frame (1/1.1), followers about 10%
        // of the gap to their predecessor (1/10.1), which makes the chain trail.
        pos.x += (mouseX - pos.x)/1.1f;
        pos.y += (mouseY - pos.y)/1.1f;
      }
      else {
        pos.x += (n.pos.x - pos.x)/10.1f;
        pos.y += (n.pos.y - pos.y)/10.1f;
        // Only followers measure d and theta; the head keeps 0 for both, so its two corners
        // coincide.
        d = dist(pos.x, pos.y, n.pos.x, n.pos.y);
        theta = atan2(n.pos.y - pos.y, n.pos.x - pos.x);
      }
      pushMatrix();
      // Corners lie at distance d from the midpoint between this link and its predecessor, 45
      // degrees either side of the heading, and are stored as screen coordinates for draww.
      translate((pos.x + n.pos.x)*0.5f, (pos.y + n.pos.y)*0.5f);
      x1 = screenX(cos(theta + QUARTER_PI)*d, sin(theta + QUARTER_PI)*d);
      y1 = screenY(cos(theta + QUARTER_PI)*d, sin(theta + QUARTER_PI)*d);
      x2 = screenX(cos(theta - QUARTER_PI)*d, sin(theta - QUARTER_PI)*d);
      y2 = screenY(cos(theta - QUARTER_PI)*d, sin(theta - QUARTER_PI)*d);
      popMatrix();
    }

    public void draww() {
      beginShape();  
      // Alpha grows with link length: d*12 reaches 255 at about 21 units, so bunched links fade
      // out.
      tint(255, d*12.0f);
      texture(mapa);
      // The texture runs from this link's corner pair to its predecessor's, joining tiles edge to
      // edge.
      vertex(x2, y2, 0, 0);
      vertex(n.x2, n.y2, mapa.width, 0);
      vertex(n.x1, n.y1, mapa.width, mapa.height);
      vertex(x1, y1, 0, mapa.height);
      endShape(CLOSE);
    }
  }


  // Hook for processing the text before it is drawn;
  // currently returns it unchanged.
  public String reverseWords(String words) {
    return words;
  }








  //////////////////////////// F I N     C H A I N 
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////


  String DebutNomFichier = "";
  /**
   * Ouverture replaces these with names derived from the chosen XML's base name.
   */
  String NomFichierPitch = "XXX_Pitch.txt";
  String NomFichierIntensity = "XXX_Intensity.txt";
  String NomFichierAudio = "XXX.mp3";
  String NomFichierCarte = "XXX.png";


  /**
   * Ends up holding the last time in the intensity file, after overwriting the pitch value.
   */
  float DureeFichier;



  public void fileSelected(File selection) {
    // Cancelling the dialog ends the sketch.
    if (selection == null) {
      println("1 Pas de fichier XXX.xml ouvert!");
      exit();
    } 
    else {


      Ouverture(selection.getAbsolutePath());
      Nom = split(selection.getName(), '.')[0];
    }
  }  
  // End fileSelected





  public void Ouverture(String FileXML) {       // Ouverture complete
    // Each check below runs only if all earlier ones passed; the first failure prints a numbered
    // message and leads to exit().
    boolean ErreurOuverture = false;

    File f = new File(dataPath(FileXML));
    if (!f.exists() ) {
      println("2 Le fichier " + FileXML + " n'existe pas");
      ErreurOuverture = true;
    } 
    else {
      println("Selection:    " + FileXML);
    }

    if (ErreurOuverture==false) {
      // nom du fichier sans l'extension
      DebutNomFichier = join(shorten(split(FileXML, '.')), "."); 

      // nom du fichier XML
      NomFichierXML = DebutNomFichier + ".xml";
      // The base drops only the last extension, e.g. "a.b.xml" gives "a.b"; a null from
      // loadStrings serves as the existence test for each companion file.
      if (loadStrings(NomFichierXML) == null ) {
        println("3 Le fichier " + NomFichierXML + " n'existe pas");
        ErreurOuverture = true;
      }
    } 

    if (ErreurOuverture==false) {
      // Load a text XML into an array.
      xml1 = loadXML(NomFichierXML);
      println("Ouverture de: " + NomFichierXML);

      if (Verbose) println("1-----------------------------------------------------------");

      if ( xml1.hasChildren()) {
        if (Verbose) println("xml1.listChildren() : ");
        if (Verbose) println(xml1.listChildren());
      } 
      else {
        println("4 Le fichier xml n'a pas le bon format");
        ErreurOuverture = true;
      }
    }

    // The second child name must be items; its first two item elements are then read as the two
    // tiers.
    if (  ErreurOuverture==false && !"items".equals(xml1.listChildren()[1])) {
      println("5 Le fichier xml n'a pas le bon format");
      ErreurOuverture = true;
    }


    if  ( ErreurOuverture==false) {
      // Get the XML  intervals.
      kid1Data = xml1.getChildren("items");
      kidkid1Data = kid1Data[0].getChildren("item");

      if (Verbose) println("kidkid1Data-----------------------------------------------------------");
      if (Verbose) println(kidkid1Data); 
      if (Verbose) println("-----------------------------------------------------------");
      if (Verbose) println("Length of kidkid1Data = " + kidkid1Data.length);
      if (Verbose) println("kidkid1Data[0].getName() = " + kidkid1Data[0].getName());
      if (Verbose) println("kidkid1Data[1].getName() = " + kidkid1Data[1].getName());
      if (Verbose) println("kidkid1Data[0].listAttributes() = " + kidkid1Data[1].getChildren("item"));


      // Tier 0 drives timing and NombreSegment; tier 1 supplies the displayed text.
      Traduction = kidkid1Data[0].getChildren("intervals");
      NombreSegment = Traduction.length;

      if (Verbose) println("oooooooooooooooooooooooooooooooooooooooooooooo");
      if (Verbose) println("oooooooooooooooooooooooooooooooooooooooooooooo");
      Transcription = kidkid1Data[1].getChildren("intervals");


      if ( NombreSegment != Transcription.length) {
        println("6 Le fichier xml n'a pas le bon format");
        println("6 il n'y a pas le meme nombre de segment transcrit et traduit");
        ErreurOuverture = true;
      }
    }



    if  ( ErreurOuverture==false) {
      NomFichierPitch = DebutNomFichier + "_Pitch.txt";

      if (loadStrings(NomFichierPitch) == null ) {
        println("7 Le fichier " + NomFichierPitch + " n'existe pas");
        ErreurOuverture = true;
      } 
      else {
        LignesPitch  = loadStrings(NomFichierPitch);
        println("Ouverture de: " + NomFichierPitch + "  " + LignesPitch.length + " lignes");
      }
    } 



    if  ( ErreurOuverture==false) {
      NomFichierIntensity = DebutNomFichier + "_Intensity.txt";

      if (loadStrings(NomFichierIntensity) == null ) {
        println("8 Le fichier " + NomFichierIntensity + " n'existe pas");
        ErreurOuverture = true;
      } 
      else {
        LignesIntensity  = loadStrings(NomFichierIntensity);
        println("Ouverture de: " + NomFichierIntensity + "  " + LignesIntensity.length + " lignes");
      }
    } 




    if  ( ErreurOuverture==false) {
      NomFichierAudio = DebutNomFichier + ".mp3";


      // The mp3 is read as text only to check that it exists; Minim loads it in FinOuverture.
      if (loadStrings(NomFichierAudio) == null ) {
        println("9 Le fichier " + NomFichierAudio + " n'existe pas");
        ErreurOuverture = true;
      } 
      else {
        println("Ouverture de: " + NomFichierAudio);
      }
    }    




    if  ( ErreurOuverture==false) {    // Chargement de la carte HeightMap
      // Map name appends 256.png to the base, matching the 256x256 grid.
      NomFichierCarte = DebutNomFichier + "256.png";

      if (loadStrings(NomFichierCarte) == null ) {
        println("10    Le fichier " + NomFichierCarte + " n'existe pas");
        ErreurOuverture = true;
      } 
      else {
        println("Ouverture de: " + NomFichierCarte);
        // The height map is built here, before FinOuverture smooths it.
        generateLandscape();
      }
    }    




    if  ( ErreurOuverture==false) {
      println("NombreSegment = " + NombreSegment);

      // Duration comes from the first column of the file's last line.
      LignePitch = PApplet.parseFloat(split(LignesPitch[LignesPitch.length-1], "   "));
      DureeFichier = LignePitch[0];  
      if (Verbose) println("Duree " + NomFichierPitch +" = " + DureeFichier + " sec");




      // ajustement des attributs apres lecture du fichier text
      LigneIntensity = PApplet.parseFloat(split(LignesIntensity[LignesIntensity.length-1], "   "));
      // Colonne 0 = temps en sec, colonne 1 = intensite

      DureeFichier = LigneIntensity[0];  
      if (Verbose) println("Duree " + NomFichierIntensity +" = " + DureeFichier + " sec");



      // Reached only when all checks passed; FinOuverture relies on LignesIntensity and
      // LigneIntensity set just above.
      FinOuverture();
    }
    else {
      exit();
    }
  }


  static public void main(String[] passedArgs) {
    // Launches the sketch by class name, appending any command-line arguments.
    String[] appletArgs = new String[] { "Wormhout10Chain3" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } 
    else {
      PApplet.main(appletArgs);
    }
  }
}
