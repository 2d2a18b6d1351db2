/*
 * Loads a tile-based race track from resources, keeps its map, pickups and short-lived track
 * effects, draws them into a scrolling view, and answers surface and pickup queries for cars.
 * loadTrack must run first, because it sets the map size, the tile-class ranges and the
 * checkpoints that scatterSpots, the pickup placement methods, renderFrame and probeSurface all
 * read. Pickups live in six slots that point into sixteen scattered spots, and effects live in
 * eight slots that updateEffects ages once per call; takePickupNear and takeEffectNear free a slot
 * when a car within 14 pixels claims it. renderFrame keeps the last frame in an off-screen buffer
 * and redraws only the tiles that scrolled into view, then overlays pickups and effects.
 * releaseResources drops the images, buffers and slot arrays.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackRenderer
{
  public int mapWidth;
  public int mapHeight;
  public int mapPixelWidth;
  public int mapPixelHeight;
  private Image trackImage;
  private Image coinImage;
  public Image pickupImage;
  public Image oilImage;
  public Image beerImage;
  /**
   * Row-major tile indices, one byte per tile, so tile (col, row) is at col + row * mapWidth.
   */
  public byte[] mapData;
  public final int pickupSlots = 6;
  /**
   * Animation frame 0..2, shared by the coin pickups and the beer effects; renderFrame advances it
   * once per call.
   */
  public byte frameCount;
  /**
   * Slot-to-spot mapping: pickupSpot[slot] indexes spotPos and spotTaken, and pickupKind[slot] is
   * -1 for a free slot or 0..4, with 4 drawn as a coin.
   */
  public byte[] pickupSpot = new byte[pickupSlots];
  public final int spotCount = 16;
  /**
   * Candidate pickup positions in pixels, [0] for x and [1] for y; spotTaken holds 1 while a
   * pickup occupies the spot and 0 otherwise.
   */
  public int[][] spotPos = new int[2][spotCount];
  public byte[] spotTaken = new byte[spotCount];
  public byte[] pickupKind = new byte[pickupSlots];
  public final int effectSlots = 8;
  /**
   * Effect slots: kind -1 is free, 0 is drawn with oilImage and stays put, 1 is drawn with
   * beerImage and moves by effectVel; effectTimer counts down in updateEffects.
   */
  public byte[] effectKind = new byte[effectSlots];
  public int[] effectTimer = new int[effectSlots];
  public int[] effectOwner = new int[effectSlots];
  public int[][] effectPos = new int[2][effectSlots];
  public int[][] effectVel = new int[2][effectSlots];
  private final int slotLimit = 20;
  /**
   * Each tile class is an inclusive range, low index then high index, filled from the track header
   * by loadTrack.
   */
  public final int[] roadTiles = {
    0, 0
  };
  public final int[] grassTiles = {
    0, 0
  };
  public final int[] wallTiles = {
    0, 0
  };
  public final int[] offTrackTiles = {
    0, 0
  };
  public final int[] hazardTiles = {
    0, 0
  };
  public final int tileSize = 16;
  public final int laneCount = 4;
  /**
   * Tile window and sub-tile pixel offsets from the latest renderFrame call.
   */
  private int startRow;
  private int endRow;
  private int startCol;
  private int endCol;
  private int offsetX;
  private int offsetY;
  private int lastCamX;
  private int lastCamY;
  /**
   * Tiles that were fully on screen in the previous frame and so already sit in trackBuffer after
   * the shift.
   */
  private int safeTop;
  private int safeLeft;
  private int safeBottom;
  private int pendingLoads = 0;
  private int lastRivalIndex = 0;
  private int safeRight;
  private int loadIndex = 0;
  public int counter = 0;
  private int viewWidth;
  private int viewHeight;
  /**
   * trackBuffer holds the last finished frame and backBuffer is the scratch image the next frame
   * is built in.
   */
  private Image trackBuffer;
  private Image backBuffer;
  public Graphics trackBufferGraphics;
  public Graphics backBufferGraphics;
  public int startX;
  public int startY;
  /**
   * Pixel positions of the checkpoints, with two extra entries for the start point.
   */
  public int[] checkpointX;
  public int[] checkpointY;
  public int checkpointCount = 0;
  public Image dustImage;
  public int viewTilesX;
  public int viewTilesY;
  private Image minimapImage;

  public TrackRenderer(int width, int height)
  {
    this.viewWidth = width;
    this.viewHeight = height;
    // This counts whole tiles only; renderFrame adds the rows and columns that the rest of the view
    // and the camera offset leave partly visible.
    this.viewTilesX = (this.viewWidth / this.tileSize);
    this.viewTilesY = (this.viewHeight / this.tileSize);
    this.trackBuffer = Image.createImage(this.viewWidth, this.viewHeight);
    this.backBuffer = Image.createImage(this.viewWidth, this.viewHeight);
    this.trackBufferGraphics = this.trackBuffer.getGraphics();
    this.backBufferGraphics = this.backBuffer.getGraphics();
    this.checkpointCount = 0;
  }

  public void loadTrack(int track, GameController controller)
  {
    this.loadIndex = 0;
    // The caller's index is shifted up by one, so -1 selects the arena file and 0, 1, … select
    // track1.trk, track2.trk and so on.
    track++;
    String mapName = "";
    String imageName = "";
    try
    {
      DataInputStream stream;
      if (track == 0)
        stream = new DataInputStream(getClass().getResourceAsStream("/arena1.trk"));
      else
        stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/track").append(track).append(".trk").toString()));
      this.mapWidth = stream.readUnsignedByte();
      this.mapHeight = stream.readUnsignedByte();
      // The loop bound reuses spotCount, so each name field in the header is exactly 16 one-byte
      // characters.
      for (int i = 0; i < this.spotCount; i++)
        mapName = new StringBuffer().append(mapName).append((char)stream.readUnsignedByte()).toString();
      for (int i = 0; i < this.spotCount; i++)
        imageName = new StringBuffer().append(imageName).append((char)stream.readUnsignedByte()).toString();
      // Everything from the last '.' onward is replaced. A name with no '.' makes substring throw,
      // and the catch below then skips the rest of the header.
      mapName = mapName.substring(0, mapName.lastIndexOf('.'));
      imageName = imageName.substring(0, imageName.lastIndexOf('.'));
      mapName = new StringBuffer().append(mapName).append(".map").toString();
      imageName = new StringBuffer().append(imageName).append(".png").toString();
      // Header coordinates are in tiles, and multiplying gives pixels: tile 5 becomes 80.
      this.startX = (stream.readUnsignedByte() * this.tileSize);
      this.startY = (stream.readUnsignedByte() * this.tileSize);
      this.roadTiles[0] = stream.readUnsignedByte();
      this.roadTiles[1] = stream.readUnsignedByte();
      this.grassTiles[0] = stream.readUnsignedByte();
      this.grassTiles[1] = stream.readUnsignedByte();
      this.wallTiles[0] = stream.readUnsignedByte();
      this.wallTiles[1] = stream.readUnsignedByte();
      this.offTrackTiles[0] = stream.readUnsignedByte();
      this.offTrackTiles[1] = stream.readUnsignedByte();
      this.hazardTiles[0] = stream.readUnsignedByte();
      this.hazardTiles[1] = stream.readUnsignedByte();
      // One byte, so at most 255 checkpoints are read before the two start entries are added.
      this.checkpointCount = stream.readUnsignedByte();
      this.checkpointX = new int[this.checkpointCount + 2];
      this.checkpointY = new int[this.checkpointCount + 2];
      for (int i = 0; i < this.checkpointCount; i++)
      {
        this.checkpointX[i] = (stream.readUnsignedByte() * this.tileSize);
        this.checkpointY[i] = (stream.readUnsignedByte() * this.tileSize);
      }
      // The start is appended twice so that checkpoints can be used in pairs. Example: 3
      // checkpoints read give arrays of 5 and a count of 5, and scatterSpots then uses pairs (0,1)
      // and (2,3).
      this.checkpointX[this.checkpointCount] = this.startX;
      this.checkpointY[this.checkpointCount] = this.startY;
      this.checkpointX[(this.checkpointCount + 1)] = this.startX;
      this.checkpointY[(this.checkpointCount + 1)] = this.startY;
      this.checkpointCount += 2;
      stream.close();
    }
    catch (Exception e)
    {
    }
    // These run even if the header read failed part way, using whatever mapWidth and mapHeight
    // hold at that point.
    this.mapPixelWidth = (this.mapWidth * this.tileSize);
    this.mapPixelHeight = (this.mapHeight * this.tileSize);
    this.mapData = new byte[this.mapWidth * this.mapHeight];
    try
    {
      // The map file holds mapWidth * mapHeight tile bytes. If it ends early, the remaining
      // entries keep the 0 of the fresh array.
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(mapName).toString()));
      for (int i = 0; i < this.mapWidth * this.mapHeight; i++)
        this.mapData[i] = (byte)stream.readUnsignedByte();
      stream.close();
    }
    catch (Exception e)
    {
    }
    try
    {
      // trackImage is a vertical strip of 16-pixel tiles that renderFrame indexes by tile number.
      // All images share one try, so a failure leaves the later ones unloaded.
      this.trackImage = Image.createImage(new StringBuffer().append("/").append(imageName).toString());
      this.coinImage = Image.createImage("/coin.png");
      this.pickupImage = Image.createImage("/pickups.png");
      this.oilImage = Image.createImage("/oil.png");
      this.beerImage = Image.createImage("/beer.png");
      // The arena uses dust0, and the tracks take a scenery number from
      // GameController.trackSceneries at the caller's original index.
      if (track == 0)
        this.dustImage = Image.createImage("/dust0.png");
      else
        this.dustImage = Image.createImage(new StringBuffer().append("/dust").append(GameController.trackSceneries[(track - 1)]).append(".png").toString());
    }
    catch (Exception e)
    {
    }
    // Every slot starts free; nothing is shown until scatterSpots and a pickup placement method
    // fill them.
    for (int i = 0; i < this.pickupSlots; i++)
      this.pickupKind[i] = -1;
    // One pixel per 2x2 block of tiles. A map under 2 tiles wide or high gives a zero size, which
    // createImage rejects with an exception that this method does not catch.
    this.minimapImage = Image.createImage(this.mapWidth >> 1, this.mapHeight >> 1);
    drawMinimap(this.minimapImage.getGraphics());
    System.gc();
  }

  /**
   * Gives all 16 spots a new position and marks them free; pickups still pointing at a spot move
   * with it.
   */
  public void scatterSpots(Random random)
  {
    for (int i = 0; i < this.spotCount; i++)
    {
      // nextInt() % n can be negative. Math.abs followed by << 1 gives an even index, the first of
      // a pair. Spots land at the pair's midpoint with -24..24 pixels of jitter. checkpointCount
      // must be at least 2, or this divides by zero.
      int j = Math.abs(random.nextInt() % (this.checkpointCount >> 1)) << 1;
      // The sum is halved by >> 1 before the jitter is added. Example: checkpoints at x 32 and 96
      // give 64, then 64 plus -24..24.
      this.spotPos[0][i] = (this.checkpointX[j] + this.checkpointX[(j + 1)] >> 1) + random.nextInt() % 25;
      this.spotPos[1][i] = (this.checkpointY[j] + this.checkpointY[(j + 1)] >> 1) + random.nextInt() % 25;
      this.spotTaken[i] = 0;
    }
  }

  /**
   * Does not free spots first, so each call marks six more spots taken; resetPickups clears
   * spotTaken before calling it.
   */
  public void placeAllPickups(Random random, GameController controller)
  {
    for (int i = 0; i < this.pickupSlots; i++)
    {
      placePickup(random, i, controller);
      this.frameCount = 0;
    }
  }

  /**
   * Only slots at -1, such as those emptied by takePickupNear, get a new pickup.
   */
  public void refillPickups(Random random, GameController controller)
  {
    for (int i = 0; i < this.pickupSlots; i++)
      if (this.pickupKind[i] == -1)
        placePickup(random, i, controller);
  }

  public void placePickup(Random random, int slot, GameController controller)
  {
    byte spot;
    // This retries until it finds a spot with spotTaken 0. If all 16 spots were taken, it would
    // never return.
    for (spot = (byte)Math.abs(random.nextInt() % this.spotCount); this.spotTaken[spot] == 1; spot = (byte)Math.abs(random.nextInt() % this.spotCount));
    this.pickupSpot[slot] = spot;
    this.spotTaken[spot] = 1;
    // Mode 2 draws from 0..11 and other modes draw from 0..6 before the clamp below.
    if (controller.gameMode == 2)
      this.pickupKind[slot] = (byte)Math.abs(random.nextInt() % 12);
    else
      this.pickupKind[slot] = (byte)Math.abs(random.nextInt() % 7);
    // Values above 4 become coins. In mode 2, 8 of the 12 outcomes (4..11) are coins; in other
    // modes, 3 of 7 (4, 5, 6).
    if (this.pickupKind[slot] > 4)
      this.pickupKind[slot] = 4;
  }

  public void resetPickups(Random random, GameController controller)
  {
    // spotTaken is cleared first so that placePickup can find free spots.
    for (int i = 0; i < this.spotCount; i++)
      this.spotTaken[i] = 0;
    // Slots are freed and refilled, then the effects are cleared as well, so a reset also removes
    // oil and beer from the track.
    for (int i = 0; i < this.pickupSlots; i++)
      this.pickupKind[i] = -1;
    placeAllPickups(random, controller);
    for (int i = 0; i < this.effectSlots; i++)
      this.effectKind[i] = -1;
  }

  /**
   * A slot is freed once its timer drops below 1, so a timer of 3 is removed on the third call.
   * Only kind 1 moves, by its velocity on each call.
   */
  public void updateEffects()
  {
    for (int i = 0; i < this.effectSlots; i++)
      if (this.effectKind[i] != -1)
      {
        this.effectTimer[i] -= 1;
        if (this.effectTimer[i] < 1)
          this.effectKind[i] = -1;
        else if (this.effectKind[i] == 1)
        {
          this.effectPos[0][i] += this.effectVel[0][i];
          this.effectPos[1][i] += this.effectVel[1][i];
        }
      }
  }

  public int takeEffectNear(Car car)
  {
    for (int j = 0; j < this.effectSlots; j++)
      if (this.effectKind[j] != -1)
      {
        // Car positions carry 8 fractional bits, so >> 8 gives pixels. The hit area is a square,
        // under 14 pixels on each axis.
        int dx = Math.abs((car.posX >> 8) - this.effectPos[0][j]);
        int dy = Math.abs((car.posY >> 8) - this.effectPos[1][j]);
        if ((dx < 14) && (dy < 14))
          if ((this.effectKind[j] != 1) || (this.effectOwner[j] != car.playerIndex))
          {
            byte kind = this.effectKind[j];
            this.effectKind[j] = -1;
            return kind;
          }
      }
    return -1;
  }

  /**
   * Takes the first free slot. With all 8 in use, the effect is dropped and the caller is not
   * told.
   */
  public void addEffect(byte kind, int x, int y, int velX, int velY, int timer, int owner)
  {
    for (int i = 0; i < this.effectSlots; i++)
      if (this.effectKind[i] == -1)
      {
        this.effectKind[i] = kind;
        this.effectPos[0][i] = x;
        this.effectPos[1][i] = y;
        this.effectVel[0][i] = velX;
        this.effectVel[1][i] = velY;
        this.effectTimer[i] = timer;
        this.effectOwner[i] = owner;
        return;
      }
  }

  public void drawEffects(Graphics g, int camX, int camY)
  {
    for (int i = 0; i < this.effectSlots; i++)
      if (this.effectKind[i] != -1)
      {
        int x = this.effectPos[0][i] - camX;
        int y = this.effectPos[1][i] - camY;
        // Only the top-left corner is tested, strictly inside the view, so an effect at x 0 is
        // skipped and one hanging off the right edge is drawn clipped.
        if ((x > 0) && (x < this.viewWidth) && (y > 0) && (y < this.viewHeight))
        {
          // The clip is reset for each effect because a beer draw leaves a 16x16 clip on g.
          g.setClip(0, 0, this.viewWidth, this.viewHeight);
          if (this.effectKind[i] == 0)
            g.drawImage(this.oilImage, x, y, 20);
          else if (this.effectKind[i] == 1)
          {
            g.setClip(x, y, 16, 16);
            // Beer frames are stacked 16 pixels apart. frameCount 2 draws the image 32 pixels up,
            // so the third frame lands in the clip.
            g.drawImage(this.beerImage, x, y - this.frameCount * 16, 20);
          }
        }
      }
  }

  /**
   * Takes tile coordinates, not pixels.
   */
  public boolean inBounds(int col, int row)
  {
    return (col > -1) && (col < this.mapWidth) && (row > -1) && (row < this.mapHeight);
  }

  public void renderFrame(Graphics g, int camX, int camY)
  {
    try
    {
      // Rows come from camY and columns from camX, so a tile's index is col + row * mapWidth.
      // Example: camX 37 gives startCol 2 and offsetX -5, and one extra column is drawn to cover
      // the partly visible tile.
      this.startRow = (camY >> 4);
      this.startCol = (camX >> 4);
      this.offsetX = (-(camX & 0xF));
      this.offsetY = (-(camY & 0xF));
      // Example: viewHeight 200 is 12 whole tiles with 8 left over; offsetY 0 adds (8+15)>>4 = 1
      // row, and offsetY -10 adds (8+10+15)>>4 = 2 rows to cover 210 pixels.
      this.endRow = (this.startRow + this.viewTilesY + (this.viewHeight % this.tileSize - this.offsetY + 15 >> 4));
      this.endCol = (this.startCol + this.viewTilesX + (this.viewWidth % this.tileSize - this.offsetX + 15 >> 4));
      // Shift the previous frame by the camera movement, then draw only the newly exposed tiles
      this.backBufferGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
      // The previous frame is copied into the other buffer because drawing an image onto its own
      // Graphics is undefined in MIDP.
      this.backBufferGraphics.drawImage(this.trackBuffer, this.lastCamX - camX, this.lastCamY - camY, 20);
      int y = this.offsetY;
      for (int row = this.startRow; row < this.endRow; row++)
      {
        int x = this.offsetX;
        int rowStart = row * this.mapWidth;
        for (int col = this.startCol; col < this.endCol; col++)
        {
          // On the first call all safe bounds are 0, so this test passes for every tile and the
          // whole view is drawn.
          if ((row < this.safeTop) || (row >= this.safeBottom) || (col < this.safeLeft) || (col >= this.safeRight))
          {
            byte tile = this.mapData[(col + rowStart)];
            this.backBufferGraphics.setClip(x, y, this.tileSize, this.tileSize);
            // The tile index picks a 16-pixel band of trackImage: tile 3 is drawn 48 pixels up so
            // its band falls in the clip. Anchor 20 is TOP | LEFT.
            this.backBufferGraphics.drawImage(this.trackImage, x, y - (tile << 4), 20);
          }
          x += this.tileSize;
        }
        y += this.tileSize;
      }
      // The finished frame goes back into trackBuffer so the next call can shift it, then to the
      // screen.
      this.trackBufferGraphics.drawImage(this.backBuffer, 0, 0, 20);
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      g.drawImage(this.trackBuffer, 0, 0, 20);
      // Partly visible edge rows and columns are cut from the safe area below, so they are redrawn
      // next frame instead of reused.
      this.safeTop = this.startRow;
      this.safeLeft = this.startCol;
      this.safeBottom = this.endRow;
      this.safeRight = this.endCol;
      if (this.offsetY != 0)
        this.safeTop += 1;
      // Example: viewHeight 200 with offsetY 0 gives 200 % 16 = 8, so the bottom row is partial
      // and safeBottom drops by one.
      if ((this.viewHeight - this.offsetY) % this.tileSize != 0)
        this.safeBottom -= 1;
      if (this.offsetX != 0)
        this.safeLeft += 1;
      if ((this.viewWidth - this.offsetX) % this.tileSize != 0)
        this.safeRight -= 1;
      this.lastCamX = camX;
      this.lastCamY = camY;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Pickups go straight onto g, not into the buffers, so the shifted frame never carries them;
    // this pass still runs if the tile pass threw.
    for (int i = 0; i < this.pickupSlots; i++)
      if (this.pickupKind[i] != -1)
      {
        int x = this.spotPos[0][this.pickupSpot[i]] - camX;
        int y = this.spotPos[1][this.pickupSpot[i]] - camY;
        if ((x > 0) && (x < this.viewWidth) && (y > 0) && (y < this.viewHeight))
        {
          // Coins are 11x13 frames stacked vertically and animated by frameCount; the other kinds
          // are rows of pickupImage 16 pixels apart, chosen by kind.
          if (this.pickupKind[i] == 4)
          {
            g.setClip(x, y, 11, 13);
            g.drawImage(this.coinImage, x, y - this.frameCount * 13, 20);
          }
          else
          {
            g.setClip(x, y, 16, 16);
            g.drawImage(this.pickupImage, x, y - (this.pickupKind[i] << 4), 20);
          }
        }
      }
    // Advanced before drawEffects, so beer frames use the value coins will use on the next call.
    this.frameCount += 1;
    if (this.frameCount > 2)
      this.frameCount = 0;
    drawEffects(g, camX, camY);
  }

  /**
   * angle is on a 256-step circle with bands centred on 0, 64, 128 and 192, which rotate side by
   * 0, 2, 4 or 6 modulo 8. Example: side 7, angle 100 gives (7+4)%8 = 3.
   */
  private int snapHeading(int side, int angle)
  {
    if ((angle > 223) || (angle < 32))
      return side;
    if ((angle > 31) && (angle < 96))
      return (side + 2) % 8;
    if ((angle > 95) && (angle < 160))
      return (side + 4) % 8;
    if ((angle > 159) && (angle < 224))
      return (side + 6) % 8;
    return -3;
  }

  // Returns a collision side (via snapHeading) when two corners touch off-track tiles,
  // otherwise -2 for grass, -1 for wall, -4 for hazard and -3 for anything else
  public int probeSurface(int x, int y, int shift, int ignoredX, int ignoredY, int speed, int angle)
  {
    // Each corner is (x, y) plus a rotated offset built from the table values at angle+64 and
    // angle, scaled by << shift >> 15; the final >> 4 applies to the whole sum and gives tile
    // coordinates.
    int corner1X = x + (-SinTable.sin[(angle + 64 & 0xFF)] << shift >> 15) - (-SinTable.sin[(angle & 0xFF)] << shift >> 15) >> 4;
    int corner1Y = y + (-SinTable.sin[(angle + 64 & 0xFF)] << shift >> 15) + (-SinTable.sin[(angle & 0xFF)] << shift >> 15) >> 4;
    int corner2X = x + (SinTable.sin[(angle + 64 & 0xFF)] << shift >> 15) - (-SinTable.sin[(angle & 0xFF)] << shift >> 15) >> 4;
    int corner2Y = y + (-SinTable.sin[(angle + 64 & 0xFF)] << shift >> 15) + (SinTable.sin[(angle & 0xFF)] << shift >> 15) >> 4;
    int corner3X = x + (SinTable.sin[(angle + 64 & 0xFF)] << shift >> 15) - (SinTable.sin[(angle & 0xFF)] << shift >> 15) >> 4;
    int corner3Y = y + (SinTable.sin[(angle + 64 & 0xFF)] << shift >> 15) + (SinTable.sin[(angle & 0xFF)] << shift >> 15) >> 4;
    int corner4X = x + (-SinTable.sin[(angle + 64 & 0xFF)] << shift >> 15) - (SinTable.sin[(angle & 0xFF)] << shift >> 15) >> 4;
    int corner4Y = y + (SinTable.sin[(angle + 64 & 0xFF)] << shift >> 15) + (-SinTable.sin[(angle & 0xFF)] << shift >> 15) >> 4;
    try
    {
      int index1 = corner1X + corner1Y * this.mapWidth;
      int index2 = corner2X + corner2Y * this.mapWidth;
      int index3 = corner3X + corner3Y * this.mapWidth;
      int index4 = corner4X + corner4Y * this.mapWidth;
      // "> low-1 and < high+1" is an inclusive range test. The side 1 pair is checked only while
      // speed > 0 and side 5 only while speed < 0; sides 3 and 7 ignore speed.
      if ((inBounds(corner1X, corner1Y)) && (inBounds(corner2X, corner2Y)) && (this.mapData[index1] > this.offTrackTiles[0] - 1) && (this.mapData[index1] < this.offTrackTiles[1] + 1) && (this.mapData[index2] > this.offTrackTiles[0] - 1) && (this.mapData[index2] < this.offTrackTiles[1] + 1) && (speed > 0))
        return snapHeading(1, angle);
      if ((inBounds(corner3X, corner3Y)) && (inBounds(corner2X, corner2Y)) && (this.mapData[index2] > this.offTrackTiles[0] - 1) && (this.mapData[index2] < this.offTrackTiles[1] + 1) && (this.mapData[index3] > this.offTrackTiles[0] - 1) && (this.mapData[index3] < this.offTrackTiles[1] + 1))
        return snapHeading(3, angle);
      if ((inBounds(corner3X, corner3Y)) && (inBounds(corner4X, corner4Y)) && (this.mapData[index3] > this.offTrackTiles[0] - 1) && (this.mapData[index3] < this.offTrackTiles[1] + 1) && (this.mapData[index4] > this.offTrackTiles[0] - 1) && (this.mapData[index4] < this.offTrackTiles[1] + 1) && (speed < 0))
        return snapHeading(5, angle);
      if ((inBounds(corner1X, corner1Y)) && (inBounds(corner4X, corner4Y)) && (this.mapData[index1] > this.offTrackTiles[0] - 1) && (this.mapData[index1] < this.offTrackTiles[1] + 1) && (this.mapData[index4] > this.offTrackTiles[0] - 1) && (this.mapData[index4] < this.offTrackTiles[1] + 1))
        return snapHeading(7, angle);
    }
    catch (Exception e)
    {
    }
    // The centre point falls back to a single tile, and a point outside the map gives -3.
    int col = x >> 4;
    int row = y >> 4;
    if (inBounds(col, row))
    {
      byte tile;
      // Grass is tested before wall and wall before hazard, so a tile in overlapping ranges takes
      // the first match.
      if ((tile = this.mapData[(col + row * this.mapWidth)]) > this.grassTiles[0] - 1 && tile < this.grassTiles[1] + 1)
        return -2;
      if (tile > this.wallTiles[0] - 1 && tile < this.wallTiles[1] + 1)
        return -1;
      if (tile > this.hazardTiles[0] - 1 && tile < this.hazardTiles[1] + 1)
        return -4;
    }
    return -3;
  }

  /**
   * Nothing in this class recreates the buffers or the slot arrays, so the instance must not be
   * drawn or used for pickups after this.
   */
  public void releaseResources()
  {
    this.mapData = null;
    this.trackImage = null;
    this.coinImage = null;
    this.dustImage = null;
    this.pickupImage = null;
    this.oilImage = null;
    this.beerImage = null;
    this.trackBuffer = null;
    this.backBuffer = null;
    this.checkpointX = null;
    this.checkpointY = null;
    this.minimapImage = null;
    this.pickupSpot = null;
    this.spotPos = null;
    this.spotTaken = null;
    this.pickupKind = null;
    this.effectKind = null;
    this.effectTimer = null;
    this.effectOwner = null;
    this.effectPos = null;
    this.effectVel = null;
    System.gc();
  }

  /**
   * Uses the same pixel conversion and 14-pixel square as takeEffectNear; returns -1 when no slot
   * qualifies.
   */
  public int takePickupNear(Car car)
  {
    for (int j = 0; j < this.pickupSlots; j++)
      if (this.pickupKind[j] != -1)
      {
        int dx = Math.abs((car.posX >> 8) - this.spotPos[0][this.pickupSpot[j]]);
        int dy = Math.abs((car.posY >> 8) - this.spotPos[1][this.pickupSpot[j]]);
        // Coins are always collected, but other pickups are collected only while car.pendingAction
        // is -1. Clearing spotTaken lets placePickup reuse the slot.
        if ((dx < 14) && (dy < 14) && ((this.pickupKind[j] == 4) || (car.pendingAction == -1)))
        {
          byte kind = this.pickupKind[j];
          this.pickupKind[j] = -1;
          this.spotTaken[this.pickupSpot[j]] = 0;
          return kind;
        }
      }
    return -1;
  }

  public void drawMinimap(Graphics g)
  {
    try
    {
      int offset = 0;
      // The whole image is filled first, so any tile that is not road or hazard keeps this colour.
      g.setColor(7368816);
      g.fillRect(0, 0, this.mapWidth >> 1, this.mapHeight >> 1);
      int row = 0;
      int col = 0;
      g.setColor(1184796);
      // tileCol walks columns and tileRow walks rows in steps of 2, with offset advancing two map
      // rows each step. This samples the top-left tile of each 2x2 block and paints road and
      // hazard tiles. An odd last column or row is skipped. Example: width 7 samples columns 0, 2
      // and 4 into a 3-pixel image.
      for (int tileCol = 0; tileCol < this.mapWidth - 1; tileCol += 2)
      {
        for (int tileRow = 0; tileRow < this.mapHeight - 1; tileRow += 2)
        {
          byte tile;
          if ((((tile = this.mapData[(tileCol + offset)]) >= this.roadTiles[0]) && (tile <= this.roadTiles[1])) || ((tile >= this.hazardTiles[0]) && (tile <= this.hazardTiles[1])))
            g.fillRect(col, row, 1, 1);
          row++;
          offset += this.mapWidth + this.mapWidth;
        }
        col++;
        offset = 0;
        row = 0;
      }
      g.setColor(0);
      // Width and height minus 1 keep the black outline inside the image.
      g.drawRect(0, 0, (this.mapWidth >> 1) - 1, (this.mapHeight >> 1) - 1);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * The image is built once in loadTrack, so later changes to mapData do not show here; anchor 20
   * places its top-left corner at (x, y).
   */
  public void drawMinimapAt(Graphics g, int x, int y)
  {
    g.drawImage(this.minimapImage, x, y, 20);
  }
}
