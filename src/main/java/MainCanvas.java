/*
 * Serves as the game's full-screen canvas and as a static toolkit that GameEngine draws through.
 * Key events reach GameEngine only while MainMidlet.state is 5, and background threads either
 * repaint in a loop or step level loading. Packed resources (bitmap fonts, text tables, character
 * sprite tables, tile maps and tile info) are read into static arrays, so each load method must
 * run before its matching draw method. Those arrays, together with the camera fields, the
 * offscreen Graphics and the image cache, are shared static state read and written by both
 * classes. Settings, a saved game and tables are kept in record stores, and fixed-point
 * trigonometry and array helpers round it out.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Only one canvas is expected: the constructor stores itself in instance, and runTask uses that
 * object as the Runnable for every background thread it starts.
 */
public final class MainCanvas extends Canvas implements SpriteIds, Runnable
{
    /**
     * Set by the constructor; runTask would start a thread on null if it ran before a canvas was
     * created.
     */
    public     static MainCanvas instance;

    //ключи
    private static final byte[][] keyMap = {{-3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121, -5, 8},
                                            {52, 2, 54, 5, 50, 1, 56, 6, 53, 8}};

    /**
     * Carries the task type from runTask to the new thread. run copies it and resets it to 0, and
     * that reset is the signal runTask waits for, so 0 cannot itself be a task type.
     */
    private static int pendingTask = 0;

    //показываем окно
    public final void showNotify()
    {
        // Visibility changes are routed through the MIDlet's own lifecycle methods so both paths
        // share one resume and pause routine.
        MainMidlet.instance.startApp();
    }

    //скрываем окно
    public final void hideNotify()
    {
        MainMidlet.instance.pauseApp();
    }

    //нажатие кнопок
    public final void keyPressed(int k)
    {
        // Input is ignored outside state 5, the same state in which run works and paint sets its
        // color.
        if (MainMidlet.state == 5)
            GameEngine.keyPressed(k);
    }

    //назначение клавиш
    public static final int mapKey(int k)
    {
        // Table 0 is searched first and table 1 only when table 0 yields 0. Because 0 also means
        // "not found", a code absent from both tables returns 0, and a code listed in both takes
        // table 0's action.
        int v;

        if ((v = lookupKey(k, 0)) != 0)
            return v;
        return lookupKey(k, 1);
    }

    //поиск действия для кода клавиши в таблице
    private static int lookupKey(int k, int ndx)
    {
        // Each table is a flat list of (key code, action) pairs, so the loop steps by 2 and
        // compares only even positions. Codes are stored as bytes, so only key codes in -128..127
        // can match.
        byte[] pairs = keyMap[ndx];
        for (int i = 0; i < pairs.length; i += 2)
            if (pairs[i] == k)
                return pairs[i + 1];
        return 0;
    }

    //отпускание кнопок
    public final void keyReleased(int k)
    {
        if (MainMidlet.state == 5)
            GameEngine.keyReleased(k);
    }

    //вызов отрисовки всех объектов на экране
    public final void paint(Graphics g)
    {
        if (MainMidlet.state == 5)
            g.setColor(0x000000);
        // The clip is reset to a fixed 176 by 220 area on every paint, discarding whatever clip
        // the engine left from the previous frame.
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 2);
        // Everything GameEngine paints is shifted down by one pixel relative to the strip filled
        // above.
        g.translate(0, 1);
        GameEngine.paint(g);
    }

    //запускаем процесс
    public static final void runTask(int type)
    {
        // Each call starts a new thread and spins with yield until that thread has copied and
        // cleared pendingTask. This stops a second call from overwriting the task type before the
        // first thread has read it. Every thread started here loops until MainMidlet.state becomes
        // -1.
        pendingTask = type;
        new Thread(instance).start();
        while (pendingTask != 0)
            Thread.yield();
    }

    //запускаем задание в фоновом потоке
    public final void run()
    {
        // Clearing pendingTask right after reading it releases the caller waiting in runTask.
        int task = pendingTask;
        pendingTask = 0;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // The thread stays alive in every state except -1; outside state 5 it only yields.
        while (MainMidlet.state != -1)
        {
            if (MainMidlet.state == 5)
                switch (task)
                {
                    // Loading task: on each pass it adds one to loadProgress and calls loadStep,
                    // but only while loadingActive is set.
                    case -2:
                    {
                        // Both tasks lock the canvas object, so a load step and a forced repaint
                        // never run at the same time.
                        synchronized (this)
                            {
                                if (GameEngine.loadingActive)
                                {
                                    GameEngine.loadProgress++;
                                    GameEngine.loadStep();
                                }
                            }
                    } break;

                    // Render task: serviceRepaints blocks until paint has finished, and the 10 ms
                    // sleep then paces this into a frame loop.
                    case -1:
                    {
                        synchronized (this)
                            {
                                repaint();
                                serviceRepaints();
                                try
                                {
                                    Thread.sleep(10);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                    } break;
                }
            Thread.yield();
        }
    }

    //получаем ресурс из потока данных
    private static DataInputStream openResource(String name)
    {
        // Resource names are resolved from the root of the archive by prefixing "/".
        return new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream("/" + name));
    }

    //чтение байтов из потока ввода
    private static byte[] readBytes(DataInputStream is, int count) throws Exception
    {
        // Allocates exactly count bytes, so the count passed in decides the size of the returned
        // array; a count of 0 gives an empty array.
        byte[] b = new byte[count];
        is.read(b);
        return b;
    }

    //чтение short-значений из входного потока
    private static short[] readShorts(DataInputStream is, int count) throws Exception
    {
        // Reads count big-endian 16-bit values in stream order, as DataInputStream.readShort
        // defines them.
        short[] res = new short[count];
        for (int i = 0; i < count; i++)
            res[i] = is.readShort();
        return res;
    }

    /**
     * Turns a two-bit anchor field into an offset. With shiftIndex {31, 1, 0}, field 0 gives -(x
     * >>> 31), which is 0 for any non-negative x; field 1 gives minus half of x for centering;
     * field 2 gives -x for right or bottom alignment. Example: field 1 with width 11 returns -5.
     */
    private static int negShift(int i, int x) { return -(x >>> shiftIndex[i]); }

    /**
     * Rectangles here are {left, top, right, bottom}. The x, y, width, height box is converted to
     * that form and intersected. Example: rect {0, 15, 176, 207} with x 170, y 10, width 10 and
     * height 8 gives {170, 15, 176, 18}.
     */
    private static int[] intersectRect(int[] rect, int x, int y, int width, int height)
    {
        return new int[]{Math.max(rect[0], x),
                         Math.max(rect[1], y),
                         Math.min(rect[2], x + width),
                         Math.min(rect[3], y + height)};
    }

    private static boolean isEmptyRect(int[] rect)
    {
        // The result is empty when its width or height is zero or negative, which is the case when
        // the box lies wholly outside the rectangle.
        return rect[0] >= rect[2] || rect[1] >= rect[3];
    }

    public static final void setClipRect(Graphics g, int[] rect)
    {
        // Converts the corner form back into the x, y, width, height form that Graphics.setClip
        // expects.
        g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }

    //грузим наш шрифт
    public static final void loadFont(int index) throws Exception
    {
        // A non-null atlas marks a font as loaded, so the metrics are read only on the first call
        // for each index. The index must be 0..2 to fit the three-slot arrays.
        if (fontImages[index] == null)
        {
            // f<index>.def holds a glyph count byte, then three byte arrays of that length (x
            // offset, y offset and advance per glyph), then single bytes for height, width and
            // spacing. The atlas image itself is f<index>.png.
            DataInputStream dis = openResource("f" + index + ".def");

            int count = dis.readUnsignedByte();
            GLYPH_OFFSET_X[index] = readBytes(dis, count);
            GLYPH_OFFSET_Y[index] = readBytes(dis, count);
            GLYPH_ADVANCE[index] = readBytes(dis, count);
            GLYPH_HEIGHT[index] = dis.readByte();
            GLYPH_WIDTH[index] = dis.readByte();
            GLYPH_SPACING[index] = dis.readByte();
            dis.close();
            fontImages[index] = loadImage("f" + index + ".png");
        }
    }

    //получаем значение для продвижения
    public static final int getAdvance(int font, int symbol)
    {
        // Negative codes are the control bytes that drawBytes and computeLineBreaks test for, and
        // they take the font-wide width. Non-negative codes index the per-glyph table, so a glyph
        // can only be reached if its code is in 0..127.
        if (symbol < 0)
            return GLYPH_WIDTH[font];
        return GLYPH_ADVANCE[font][symbol];
    }

    //отрисовываем глиф
    public static final int drawGlyph(Graphics g, int font, int symbol, int x, int y, int anchor, int[] bounds)
    {
        int advance = getAdvance(font, symbol);

        // A negative code draws nothing but still returns an advance, so the caller's pen still
        // moves.
        if (symbol >= 0)
        {
            int height = getGlyphHeight(font);
            // Bits 0-1 of the anchor choose horizontal alignment and bits 2-3 vertical, each
            // through negShift; anchor 0 puts the glyph's top-left corner at (x, y).
            int ax = x + negShift(anchor & 0x3, advance);
            int ay = y + negShift(anchor >>> 2, height);
            // The glyph cell is clipped to bounds, and the whole atlas is then drawn shifted so
            // that this glyph lands in the cell. The clip is the only thing that keeps the other
            // glyphs of the atlas hidden.
            int[] ir = intersectRect(bounds, ax, ay, advance, height);

            if (!isEmptyRect(ir))
            {
                setClipRect(g, ir);
                g.drawImage(fontImages[font], ax - GLYPH_OFFSET_X[font][symbol], ay - GLYPH_OFFSET_Y[font][symbol], Graphics.LEFT | Graphics.TOP);
            }
        }

        return advance;
    }

    //загрузка текста
    public static final void loadText(int index) throws Exception
    {
        // Resource t<index> holds an unsigned short count followed by that many offsets, then an
        // unsigned short byte count followed by the text bytes. Entry n spans textOffsets[n] up to
        // textOffsets[n + 1], so usable indexes run from 0 to count - 2. Each call replaces the
        // previous table.
        DataInputStream dis = openResource("t" + index);
        textOffsets = readShorts(dis, dis.readUnsignedShort());
        textData = readBytes(dis, dis.readUnsignedShort());
        dis.close();
    }

    //получаем длину текста
    public static final int measureText(int font, int index)
    {
        // The entry's span ends where the next entry starts, so this reads two consecutive
        // offsets.
        return measureBytes(font, textData, textOffsets[index], textOffsets[index + 1]);
    }

    //высчитываем длину текста
    public static final int measureBytes(int font, byte[] symbols, int from, int to)
    {
        // Each glyph's width is its advance plus -1 for font 0 or +1 for other fonts, minus the
        // font's spacing byte. Example: font 1 with spacing 2 and advances 5 and 6 gives (5 + 1 -
        // 2) + (6 + 1 - 2) = 9. drawBytes moves the pen by the same formula, so measured and drawn
        // widths agree.
        int width = 0;

        for (int i = from; i < to; i++)
            width += getAdvance(font, symbols[i]) + (font == 0 ? -1 : 1) - GLYPH_SPACING[font];
        return width;
    }

    //получаем высоту глифа
    public static final int getGlyphHeight(int font)
    {
        return GLYPH_HEIGHT[font];
    }

    //отрисовываем текст
    public static final void drawText(Graphics g, int index, int x, int y, int anchor, int font, int[] bounds)
    {
        drawBytes(g, textData, textOffsets[index], textOffsets[index + 1], x, y, anchor, font, bounds);
    }

    //отрисовываем наш текст
    public static final void drawBytes(Graphics g, byte[] symbols, int from, int to, int x, int y, int anchor, int font, int[] bounds)
    {
        // Horizontal alignment needs the width of the whole run, so it is applied once up front
        // and every glyph is then drawn with anchor 0.
        if ((anchor & 0x3) != 0)
            x += negShift(anchor & 0x3, measureBytes(font, symbols, from, to));
        // Any anchor above 3 has vertical bits set, and only those anchors pay for a height
        // lookup.
        if (anchor > 0x3) y += negShift(anchor >>> 2, getGlyphHeight(font));

        //строка, начинающаяся с метки картинки, не выводится
        if (symbols[from] != -4)
        {
            // The pen moves by exactly the per-glyph amount that measureBytes adds up. Note that
            // symbols[from] is read even when the run is empty, so from must be a valid index.
            for (int i = from; i < to; i++)
                x += (font == 0 ? -1 : 1) - GLYPH_SPACING[font] + drawGlyph(g, font, symbols[i], x, y, 0, bounds);
        }
    }

    //отрисовываем список
    public static final short drawScrollList(Graphics g, byte[] text, short[] offsets, short index, int[] bounds, int anchor, int font)
    {
        // With no text table, nothing is drawn and the scroll position comes back unchanged.
        if ((offsets == null) || (text == null))
        {
            return index;
        }
        else
        {   //число видимых строк
            int count = (bounds[3] - bounds[1]) / getGlyphHeight(font);
            // Both values use integer division. Bounds 96 pixels high with glyph height 12 give
            // count 8; 20 entries (offsets length 21) then give maxi 12, the largest top index
            // that still fills the window.
            short maxi = (short) ((offsets.length - 1) - count);
            short oldIndex = index;

            // pendingAction 1 moves the list up one line and 6 moves it down one. The new index is
            // held within 0..maxi, so the list scrolls by at most one line per call.
            if (GameEngine.pendingAction == 1)
            {
                if (index - 1 >= 0)
                    index--;
            }
            else if (GameEngine.pendingAction == 6)
                if (index + 1 <= maxi)
                    index++;

            // When every entry fits, the spare height is split evenly so the entries sit in the
            // vertical middle; otherwise pad stays 0. Example: height 100, glyph height 12 and 5
            // entries give (100 - 60) / 2 = 20.
            int pad = 0;
            if (count >= offsets.length - 1)
                pad = bounds[3] - bounds[1] - (offsets.length - 1) * getGlyphHeight(font);
            pad /= 2;
            int top = pad;

            // On a full redraw the offscreen area is cleared and the visible entries are drawn one
            // per line, starting at the top.
            if (GameEngine.needRedraw)
            {
                offscreen.setClip(0, 0, bounds[2] - bounds[0], bounds[3] - bounds[1]);
                offscreen.setColor(0x000000);
                offscreen.fillRect(0, 0, bounds[2] - bounds[0], bounds[3] - bounds[1]);
                for (int i = index; i < index + count; i++)
                {
                    if (i < offsets.length - 1)
                        drawListItem(offscreen, text, offsets, i, getGlyphHeight(font) * (i - index) + top, font, anchor, bounds);
                }
            }
            else if (oldIndex != index)
            {
                // Scrolling down reuses the line slot that held oldIndex for entry oldIndex +
                // count, the entry just coming in at the bottom. The rightmost 3 pixels are left
                // alone because the scrollbar occupies them.
                if (oldIndex < index)
                {
                    offscreen.setClip(0, getGlyphHeight(font) * (oldIndex % count) + top, bounds[2] - bounds[0] - 3, getGlyphHeight(font));
                    offscreen.setColor(0x000000);
                    offscreen.fillRect(0, getGlyphHeight(font) * (oldIndex % count) + top, bounds[2] - bounds[0] - 3, getGlyphHeight(font));
                    drawListItem(offscreen, text, offsets, oldIndex + count, getGlyphHeight(font) * (oldIndex % count) + top, font, anchor, bounds);
                }
                else
                {
                    // Scrolling up clears the slot of the new top entry and draws that entry into
                    // it.
                    offscreen.setClip(0, getGlyphHeight(font) * (index % count) + top, bounds[2] - bounds[0] - 3, getGlyphHeight(font));
                    offscreen.setColor(0x000000);
                    offscreen.fillRect(0, getGlyphHeight(font) * (index % count) + top, bounds[2] - bounds[0] - 3, getGlyphHeight(font));
                    drawListItem(offscreen, text, offsets, index, getGlyphHeight(font) * (index % count) + top, font, anchor, bounds);
                }
            }

            // Entries that begin with -4 carry a picture, which drawListLabel may draw taller than
            // one line. After scrolling up, the new top slot is therefore checked against the
            // entry itself and up to four entries above it, so a picture that starts higher up
            // still paints its part inside this slot.
            if (oldIndex > index)
            {
                int[] subBounds = {bounds[0], getGlyphHeight(font) * (index % count) + top, bounds[2], getGlyphHeight(font) * (index % count) + top + getGlyphHeight(font)};
                if (text[offsets[index]] == -4)
                    drawListLabel(offscreen, index, font, text, offsets, subBounds, index);

                if (index > 0)
                    if (text[offsets[index - 1]] == -4)
                        drawListLabel(offscreen, index - 1, font, text, offsets, subBounds, index);

                if (index > 1)
                    if (text[offsets[index - 2]] == -4)
                        drawListLabel(offscreen, index - 2, font, text, offsets, subBounds, index);

                if (index > 2)
                    if (text[offsets[index - 3]] == -4)
                        drawListLabel(offscreen, index - 3, font, text, offsets, subBounds, index);

                if (index > 3)
                    if (text[offsets[index - 4]] == -4)
                        drawListLabel(offscreen, index - 4, font, text, offsets, subBounds, index);
            }

            // After scrolling down, the same check runs for the new bottom slot, against the entry
            // there and the four entries before it.
            if (index > oldIndex)
            {
                int[] subBounds = {bounds[0], getGlyphHeight(font) * ((index + count - 1) % count) + top, bounds[2], getGlyphHeight(font) * ((index + count - 1) % count) + top + getGlyphHeight(font)};
                if (text[offsets[index + count - 1]] == -4)
                    drawListLabel(offscreen, index + count - 1, font, text, offsets, subBounds, index + count - 1);
                if (text[offsets[index + count - 2]] == -4)
                    drawListLabel(offscreen, index + count - 2, font, text, offsets, subBounds, index + count - 1);
                if (text[offsets[index + count - 3]] == -4)
                    drawListLabel(offscreen, index + count - 3, font, text, offsets, subBounds, index + count - 1);
                if (text[offsets[index + count - 4]] == -4)
                    drawListLabel(offscreen, index + count - 4, font, text, offsets, subBounds, index + count - 1);
                if (text[offsets[index + count - 5]] == -4)
                    drawListLabel(offscreen, index + count - 5, font, text, offsets, subBounds, index + count - 1);
            }

            // The list area on screen is cleared first so that lines outside the drawn band stay
            // black.
            setClipRect(g, bounds);
            g.setColor(0x000000);
            g.fillRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);

            // The buffer is drawn shifted up by the top slot's position, and a second copy one
            // window lower supplies the slots that have wrapped around; clipping to count lines
            // hides everything else. Example: count 8, glyph height 12 and index 10 give a shift
            // of 24 pixels.
            if (count < offsets.length - 1)
                g.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], getGlyphHeight(font) * count);
            g.drawImage(tilesImage, bounds[0], bounds[1] - getGlyphHeight(font) * (index % count), Graphics.LEFT | Graphics.TOP);
            if (count < offsets.length - 1)
                g.drawImage(tilesImage, bounds[0], bounds[1] - getGlyphHeight(font) * (index % count) + count * getGlyphHeight(font), Graphics.LEFT | Graphics.TOP);

            if (index < 0)
                index = 0;

            // The thumb's position and length are proportional to the entry count. With a height
            // of 96, 24 entries and 8 visible lines, index 6 gives a top offset of 24 and a length
            // of 32. When all entries fit, no bar is drawn and the index resets to 0.
            if (count < offsets.length - 1)
            {
                int max = offsets.length - 1;
                drawScrollbar(g,
                              bounds[1] + (index > maxi ? maxi : index) * (bounds[3] - bounds[1]) / max,
                              count * (bounds[3] - bounds[1]) / max,
                              bounds);
            }
            else
                index = 0;

            return index;
        }
    }

    /**
     * Anchor 0 starts at x 0, anchor 2 at the right edge of the list width, and any other anchor
     * at its middle. Coordinates are relative to the offscreen buffer, bounds supplies only the
     * width, and glyphs are clipped to GameEngine.screenBounds.
     */
    private static void drawListItem(Graphics g, byte[] text, short[] offsets, int i, int top, int font, int anchor, int[] bounds)
    {
        if (anchor == 0)
            drawBytes(g, text, offsets[i], offsets[i + 1], 0, top, anchor, font, GameEngine.screenBounds);
        else if (anchor == 2)
            drawBytes(g, text, offsets[i], offsets[i + 1], bounds[2] - bounds[0], top, anchor, font, GameEngine.screenBounds);
        else
            drawBytes(g, text, offsets[i], offsets[i + 1], (bounds[2] - bounds[0]) / 2, top, anchor, font, GameEngine.screenBounds);
    }

    //отрисовываем метки для списка
    private static void drawListLabel(Graphics g, int i, int font, byte[] text, short[] offsets, int[] bounds, int index)
    {
        // Picture entry i is placed relative to the slot of entry index: it starts (index - i)
        // lines higher, so only its lower part falls inside the slot's bounds. The picture id is
        // the decimal number between the -4 marks, and it is drawn as a character sprite at x 10.
        int top = bounds[1] - getGlyphHeight(font) * (index - i);
        drawChar(g, readNumber(text, offsets[i]), 10, top, 0, bounds);
    }

    //рисуем полосу прокрутки
    private static void drawScrollbar(Graphics g, int top, int height, int[] bounds)
    {
        // The track is a 3-pixel strip along the right edge of bounds in 0x262626. The thumb is
        // clipped to both that strip and its own span, then filled with the colour returned by
        // GameEngine.blendColor.
        setClipRect(g, bounds);
        g.clipRect(bounds[2] - 3, bounds[1], 3, bounds[3] - bounds[1]);
        g.setColor(0x262626);
        g.fillRect(bounds[2] - 3, bounds[1], 3, bounds[3] - bounds[1]);
        g.clipRect(bounds[2] - 3, top, 3, height);
        g.setColor(GameEngine.blendColor(0x262626, 0x00FFFFFF, 3, 1));
        g.fillRect(bounds[2] - 3, top, 3, height);
    }

    //переносим текст по отдельным словам
    public static final short[] wrapText(int index, int font, int width)
    {
        // The entry is copied out so that line breaking can work on positions inside it;
        // computeLineBreaks then adds textOffsets[index] back, so the returned starts index
        // textData directly.
        byte[] symbols = new byte[textOffsets[index + 1] - textOffsets[index]];
        System.arraycopy(textData, textOffsets[index], symbols, 0, textOffsets[index + 1] - textOffsets[index]);
        return computeLineBreaks(symbols, font, textOffsets[index], width);
    }

    //расчет начал строк при переносе
    private static short[] computeLineBreaks(byte[] symbols, int font, int textOffset, int width)
    {
        // A null text or zero width returns null, so callers must be ready for a null result.
        if (symbols == null)
            return null;
        if (width == 0)
            return null;
        // The result lists line starts, followed by one entry holding the end of the text, so each
        // pair of consecutive values bounds one line. Up to 100 starts fit in tmp.
        short[] tmp = new short[100];
        short breaks = 0;
        short from = 0;
        short space = 0;
        short i = 0;

        // from is where the current line starts, and space is the position of the latest -1, the
        // point where the line may be cut.
        for (; i < symbols.length; i++)
        {
            // -2 ends a line outright. If the line up to this point is too wide, it is first split
            // after the last -1, which adds two starts.
            if (symbols[i] == -2)
            {
                if (measureBytes(font, symbols, from, i) > width)
                {
                    tmp[breaks++] = from;
                    tmp[breaks++] = (short) (space + 1);
                }
                else tmp[breaks++] = from;
                from = (short) (i + 1);
                space = (short) (i + 1);
            }
            else if (symbols[i] == -1)
            {
                if (measureBytes(font, symbols, from, i) > width)
                {
                    tmp[breaks++] = from;
                    from = (short) (space + 1);
                }
                space = i;
            }
            else if (symbols[i] == -4)
            {
                int index = readNumber(symbols, i);
                int h = getCharHeight(index) / getGlyphHeight(font);
                tmp[breaks++] = from;
                tmp[breaks++] = i;
                int j = 1;
                while (symbols[i + j] != -4) j++;
                for (int k = 0; k < h; k++)
                    tmp[breaks++] = (short) (i + j + 1);
                from = (short) (i + j + 1);
                space = (short) (i + j + 1);
                i += 3;
            }
        }

        // The text after the last break is closed the same way a -2 would close it at the very
        // end.
        if (measureBytes(font, symbols, from, i) > width)
        {
            tmp[breaks++] = from;
            tmp[breaks++] = (short) (space + 1);
        }
        else tmp[breaks++] = from;
        // Starts are shifted by textOffset into textData coordinates, and the last entry marks the
        // end, so line n spans res[n] up to res[n + 1].
        short[] res = new short[breaks + 1];
        for (byte b = 0; b < breaks; b++)
            res[b] = (short) (tmp[b] + textOffset);

        res[breaks] = (short) (symbols.length + textOffset);

        return res;
    }

    //читаем десятичное число между метками -4
    private static int readNumber(byte[] text, int index)
    {
        // index points at an opening -4, and the bytes up to the next -4 are digit values 0..9
        // with the most significant first. Example: bytes -4, 1, 2, -4 give 12.
        int i = 1;
        while (text[index + i] != -4) i++;
        int value = 0;
        int base = 1;
        for (int j = 1; j < i; j++)
        {
            value += text[index + i - j] * base;
            base *= 10;
        }
        return value;
    }

    //грузим картинку
    private static Image loadImage(String name) throws Exception
    {
        // Images load from the root of the archive by the name given.
        return Image.createImage("/" + name);
    }

    //набор картинок для этапа 3
    public static final void loadStage3()
    {
        // Every stage call switches the image cache to a fixed set, and the early return makes
        // repeated calls for the same stage cost nothing. Stage 3 drops images 0, 7, 10 and 11,
        // then ensures that 1-6, 8, 9 and 12 are loaded.
        if (loadState == 3)
            return;
        loadState = 3;
        cachedImages[0] = null;
        cachedImages[7] = null;
        cachedImages[10] = null;
        cachedImages[11] = null;
        // References are dropped and the collector runs before the new images are loaded, which
        // lowers the peak memory needed while they are decoded.
        System.gc();
        getCachedImage(1);
        getCachedImage(2);
        getCachedImage(3);
        getCachedImage(4);
        getCachedImage(5);
        getCachedImage(6);
        getCachedImage(8);
        getCachedImage(9);
        getCachedImage(12);
    }

    //набор картинок для этапа 5
    public static final void loadStage5()
    {
        // Stage 5 drops every image except 1 and 2, then makes sure both of those are loaded.
        if (loadState == 5)
            return;
        loadState = 5;
        for (int i = 0; i < 13; i++)
            if (i != 2)
                if (i != 1)
                {
                    cachedImages[i] = null;
                }
        System.gc();
        getCachedImage(2);
        getCachedImage(1);
    }

    //набор картинок для этапа 4
    public static final void loadStage4()
    {
        // Stage 4 drops images 0-9 except 7, and also 12, keeping 10 and 11 if they are already
        // loaded; it then ensures 7, 10 and 11.
        if (loadState == 4)
            return;
        loadState = 4;
        for (int i = 0; i < 10; i++)
            if (i != 7)
            {
                cachedImages[i] = null;
            }
        cachedImages[12] = null;
        System.gc();
        getCachedImage(7);
        getCachedImage(10);
        getCachedImage(11);
    }

    //набор картинок для этапа 1
    public static final void loadStage1()
    {
        // Stage 1 drops everything except 1 and 2, but only makes sure that 1 is loaded; 2 stays
        // only if it was already present.
        if (loadState == 1)
            return;
        loadState = 1;
        for (int i = 0; i < 13; i++)
            if (i != 2)
                if (i != 1)
                {
                    cachedImages[i] = null;
                }
        System.gc();
        getCachedImage(1);
    }

    //выгружаем картинку
    public static final void releaseImage(int index)
    {
        // The collector runs even when the slot was already empty.
        if (cachedImages[index] != null)
            cachedImages[index] = null;
        System.gc();
    }

    private static Image getCachedImage(int index)
    {
        // <index>.png is loaded on first use. A failed load is swallowed and leaves the slot null,
        // so the caller receives null and the next call tries again.
        if (cachedImages[index] == null)
            try
            {
                cachedImages[index] = Image.createImage("/" + index + ".png");
            }
            catch (Exception e)
            {
            }
        return cachedImages[index];
    }

    //отрисовываем картинку из кэша
    public static final void drawCachedImage(Graphics g, int index, int x, int y, int anchor, int[] bounds)
    {
        // Clips to bounds and then to the anchored image box, drawing only when the remaining clip
        // has a positive width. The anchor here uses the MIDP Graphics constants through alignX
        // and alignY, not the two-bit scheme that the font code uses.
        Image image = getCachedImage(index);
        setClipRect(g, bounds);
        int w = image.getWidth();
        int h = image.getHeight();
        int ax = x + alignX(w, anchor);
        int ay = y + alignY(h, anchor);
        g.clipRect(ax, ay, w, h);
        if ((g.getClipWidth() | g.getClipWidth()) > 0)
            g.drawImage(image, ax, ay, Graphics.LEFT | Graphics.TOP);
    }

    //получаем ширину символа
    public static final short getCharWidth(int character) { return charMetrics[(character << 2) + 2]; }

    //получаем размер символа по высоте
    public static final short getCharHeight(int character) { return charMetrics[(character << 2) + 3]; }

    //отрисовываем символы
    public static final void drawChar(Graphics g, int character, int x, int y, int anchor, int[] bounds)
    {
        // -1 means "no character". charMetrics holds four shorts per character (source x, source
        // y, width and height inside its image), and charImageIndex picks which cached image the
        // character comes from.
        if (character == -1)
            return;
        Image image = getCachedImage(charImageIndex[character]);
        int offset = character << 2;
        drawImageClipped(g, image, charMetrics[offset], charMetrics[offset + 1], charMetrics[offset + 2], charMetrics[offset + 3], x, y, anchor, bounds);
    }

    /**
     * Draws only the width by height region at (x, y) of the image, placed at the anchored
     * destination: the clip limits output to that region and the image is offset by (x, y). A null
     * image, left by a failed load, draws nothing.
     */
    private static void drawImageClipped(Graphics g, Image image, int x, int y, int width, int height, int x_dest, int y_dest, int anchor, int[] bounds)
    {
        setClipRect(g, bounds);

        int ax = x_dest + alignX(width, anchor);
        int ay = y_dest + alignY(height, anchor);

        g.clipRect(ax, ay, width, height);
        if ((g.getClipWidth() | g.getClipWidth()) > 0)
            if (image != null)
                g.drawImage(image, ax - x, ay - y, Graphics.LEFT | Graphics.TOP);
    }

    //грузим набор символов
    public static final void loadCharTable()
    {
        try
        {
            // The chars resource has three sections: a short count then per-character records
            // (image byte plus four shorts); a short count then string start indexes; a short
            // count then three-short placement records stored four slots apart. Any read error is
            // swallowed, leaving whichever arrays were already assigned.
            DataInputStream dis = openResource("chars");

            int count = dis.readShort();
            charImageIndex = new short[count];
            charMetrics = new short[count << 2];
            int max_img = 0;

            for (int i = 0; i < count; i++)
            {
                charImageIndex[i] = dis.readByte();
                max_img = Math.max(max_img, charImageIndex[i]);
                charMetrics[i << 2] = dis.readShort();
                charMetrics[(i << 2) + 1] = dis.readShort();
                charMetrics[(i << 2) + 2] = dis.readShort();
                charMetrics[(i << 2) + 3] = dis.readShort();
            }

            count = dis.readShort();
            charGlyphStart = new short[count];
            for (int i = 0; i < count; i++)
                charGlyphStart[i] = dis.readShort();

            count = dis.readShort();
            // Each record gets four slots, so the fourth slot stays 0 and indexing with i << 2
            // matches charMetrics.
            glyphRecords = new short[count << 2];
            for (int i = 0; i < count; i++)
            {
                glyphRecords[i << 2] = dis.readShort();
                glyphRecords[(i << 2) + 1] = dis.readShort();
                glyphRecords[(i << 2) + 2] = dis.readShort();
            }
            dis.close();

            for (int i = 0; i < charGlyphStart.length; i++)
            {
                short glyph;
                int g = charGlyphStart[i];
                int minx = 0;
                int miny = 0;
                int maxx = 0;
                int maxy = 0;

                while ((glyph = glyphRecords[g << 2]) >= 0)
                {
                    int gi = glyph << 2;
                    minx = Math.min(minx, glyphRecords[(g << 2) + 1]);
                    miny = Math.min(miny, glyphRecords[(g << 2) + 2]);
                    maxx = Math.max(maxx, glyphRecords[(g << 2) + 1] + charMetrics[gi + 2]);
                    maxy = Math.max(maxy, glyphRecords[(g << 2) + 2] + charMetrics[gi + 3]);
                    g++;
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    //отрисовываем строку символов
    public static final void drawCharString(Graphics g, int string, int x, int y, int anchor, int[] bounds)
    {
        // string indexes charGlyphStart. The records from there on are (character, dx, dy)
        // placements, and the first record with a negative character ends the string.
        if (string == -1)
            return;
        int y_original = y;
        int x_original = x;
        short character;
        int g_start = charGlyphStart[string];

        while ((character = glyphRecords[g_start << 2]) >= 0)
        {
            // The clip is reset to bounds for every placement, because the clipRect call below can
            // only narrow it.
            g.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
            int offset = character << 2;
            Image image = getCachedImage(charImageIndex[character]);
            int w = charMetrics[offset + 2];
            int h = charMetrics[offset + 3];
            int x_after_new_line = anchor == 1 ?
                    x_original - (w + (glyphRecords[(g_start << 2) + 1] << 1)) : x_original;
            x = x_after_new_line;
            y = y_original;
            int x_dest = anchor == 1 ?
                    x_after_new_line - (getCachedImage(charImageIndex[character]).getWidth() - charMetrics[offset] - w) + alignX(w, 0) :
                    x_after_new_line - charMetrics[offset] + alignX(w, 0);
            int y_dest = y - charMetrics[offset + 1] + alignY(h, 0);
            // The clip height is min(h, max(-dy, 0)), so only the part of a placement above the
            // string's origin line is drawn; a placement with dy of 0 or more gets zero height and
            // is not drawn.
            g.clipRect(x + glyphRecords[(g_start << 2) + 1], y + glyphRecords[(g_start << 2) + 2],
                       w, Math.min(h, Math.max(-glyphRecords[(g_start << 2) + 2], 0)));
            if ((g.getClipWidth() | g.getClipHeight()) > 0 && anchor != 1)
                g.drawImage(image, x_dest + glyphRecords[(g_start << 2) + 1], y_dest + glyphRecords[(g_start << 2) + 2], Graphics.LEFT | Graphics.TOP);
            g_start++;
        }
    }

    /**
     * Half the width is rounded down for HCENTER, RIGHT shifts left by the full width, and any
     * other anchor gives 0.
     */
    private static int alignX(int width, int anchor)
    {
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            return -(width >>> 1);
        else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            return -(width);
        else
            return 0;
    }

    private static int alignY(int height, int anchor)
    {
        // VCENTER shifts up by half the height rounded down, BOTTOM by the full height, and any
        // other anchor gives 0.
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            return -(height >>> 1);
        else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            return -(height);
        else
            return 0;
    }

    //загружаем карту
    public static final void loadMap(String name)
    {
        // A failure is swallowed; if the read fails, the previous tileMap and sizes stay in place.
        try
        {
            tileMap = readMap(name);

            // The map is column-major, tileMap[x][y], so the outer length is the width in tiles.
            mapWidth = (short) tileMap.length;
            mapHeight = (short) tileMap[0].length;
            // These are the largest camera offsets that keep a 176 by 192 window inside the map.
            // Example: a 20 by 20 map of 24-pixel tiles gives 480 - 176 = 304 and 480 - 192 = 288;
            // a map smaller than the window gives a negative value.
            maxScrollX = mapWidth * tileWidth - 176;
            maxScrollY = mapHeight * tileHeight - 192;

            for (int i = 0; i < mapWidth; i++)
                for (int j = 0; j < mapHeight; j++)
                {
                    // The hole takes the top-left corner of a type 1 tile, and the ball takes the
                    // centre of a type 27 tile. When a type occurs more than once, the last one
                    // scanned wins.
                    if (tileTypes[tileMap[i][j]] == 1)
                    {
                        GameEngine.holeX = (short) (i * tileWidth);
                        GameEngine.holeY = (short) (j * tileHeight);
                    }
                    if (tileTypes[tileMap[i][j]] == 27)
                    {
                        GameEngine.ballX = (short) (i * tileWidth + tileWidth / 2);
                        GameEngine.ballY = (short) (j * tileHeight + tileHeight / 2);
                    }
                }
        }
        catch (Exception e) { }
    }

    //читаем карту из ресурса
    private static byte[][] readMap(String resourceName) throws Exception
    {
        // The header holds two shorts, the column count and then the row count, followed by one
        // byte per tile, column by column.
        DataInputStream in = openResource(resourceName);
        short sizeX = in.readShort();
        short sizeZ = in.readShort();
        byte[][] map = new byte[sizeX][sizeZ];

        for (int i = 0; i < sizeX; i++)
            map[i] = readBytes(in, sizeZ);
        in.close();
        return map;
    }

    //загрузка данных о тайлах
    public static final short[][] loadTileInfo(int index) throws Exception
    {
        // <index>.tileinfo holds a signed byte count, then count x offsets, count y offsets and
        // count tile-type bytes. The returned pair has the same [0] x / [1] y layout that
        // getOffsetX and getOffsetY read from frameOffsets, and tileTypes is the table loadMap
        // uses.
        short[][] offs = null;
        DataInputStream dis = openResource(index + ".tileinfo");
        int count = dis.readByte();
        offs = new short[2][count];
        offs[0] = readShorts(dis, count);
        offs[1] = readShorts(dis, count);
        tileTypes = readBytes(dis, count);
        dis.close();

        // The tile size is fixed at 24, and the ring is sized to the number of whole tiles that
        // fit plus two: 175 / 24 + 2 = 9 columns and 191 / 24 + 2 = 9 rows, so it covers 216 by
        // 216 pixels.
        tileWidth = 24;
        tileHeight = 24;
        viewTileCols = 175 / tileWidth + 2;
        viewTileRows = 191 / tileHeight + 2;
        columnTiles = new int[viewTileCols];
        rowTiles = new int[viewTileRows];
        viewWidth = tileWidth * viewTileCols;
        viewHeight = tileHeight * viewTileRows;

        // For maps smaller than the ring, the counts are cut down to the map size as last set by
        // loadMap. This happens after the arrays and pixel sizes are fixed, so those keep their
        // full size.
        if (mapWidth < viewTileCols)
            viewTileCols = mapWidth;
        if (mapHeight < viewTileRows)
            viewTileRows = mapHeight;

        return offs;
    }

    //прокручиваем кольцевой буфер тайлов
    public static final void scrollView()
    {
        // Keeps the offscreen tile ring in step with the camera. When the camera enters a new tile
        // column or row, only that column or row is drawn into the ring slot it replaces, and
        // ringX and ringY mark which slots are currently leftmost and topmost. updateCamera caps
        // each step at one tile, so one column and one row per call keep up with it.
        int currentTileX = cameraX / tileWidth;
        int currentTileY = cameraY / tileHeight;

        if (currentTileX != lastTileX)
        {
            int tileIndex;
            int x;
            // Moving left steps the ring start back one slot, wrapping to the last slot, and that
            // slot receives the new leftmost column.
            if (currentTileX < lastTileX)
            {
                --ringX;
                if (ringX < 0)
                    ringX = (viewTileCols - 1);
                x = currentTileX;
                tileIndex = ringX;
            }
            else
            {
                // Moving right reuses the old leftmost slot for the column just past the right
                // edge, currentTileX + cols - 1, then moves the start forward. Example with 9
                // columns: ringX 8 reuses slot 8 and wraps ringX to 0.
                tileIndex = ringX;
                ++ringX;
                if (ringX >= viewTileCols)
                    ringX = 0;
                x = currentTileX + (viewTileCols - 1);
            }

            // columnTiles records which map column each slot holds; the row redraw below reads it
            // to find the map x for each slot.
            columnTiles[tileIndex] = x;

            for (int y = 0; y < viewTileRows; y++)
            {
                int tileY = y * tileHeight;
                // Cached image 2 is the atlas used for every tile in the ring.
                drawTile(offscreen, tileMap, (short) 2, tileIndex * tileWidth, tileY, x, rowTiles[y], tileSetCols, tileSetSize, tileWidth, tileHeight);
            }
        }

        if (currentTileY != lastTileY)
        {
            int tileIndex;
            int y;

            if (currentTileY < lastTileY)
            {
                --ringY;
                if (ringY < 0)
                    ringY = (viewTileRows - 1);
                y = currentTileY;
                tileIndex = ringY;
            }
            else
            {
                tileIndex = ringY;
                ++ringY;
                if (ringY >= viewTileRows)
                    ringY = 0;
                y = currentTileY + (viewTileRows - 1);
            }

            // rowTiles records which map row each slot holds, for the column redraw above.
            rowTiles[tileIndex] = y;

            for (int x = 0; x < viewTileCols; x++)
            {
                int tileX = x * tileWidth;
                drawTile(offscreen, tileMap, (short) 2, tileX, tileIndex * tileHeight, columnTiles[x], y, tileSetCols, tileSetSize, tileWidth, tileHeight);
            }
        }

        // Remembering the current tile is what makes the next call redraw only on a change.
        lastTileX = currentTileX;
        lastTileY = currentTileY;
    }

    //двигаем камеру
    public static final void updateCamera()
    {
        // Skipped while dragging, so manual moves made through moveCamera are not pulled back
        // toward the target.
        if (GameEngine.dragging)
            return;
        // The target is the hole when cameraOnHole is set; otherwise it is the ball, with its y
        // taken 15 pixels lower.
        short ex = GameEngine.cameraOnHole ? GameEngine.holeX : GameEngine.ballX;
        int ey = GameEngine.cameraOnHole ? GameEngine.holeY : GameEngine.ballY + 15;

        // stepDx and stepDy are consumed here and reset to 0. While the ball moves, the camera
        // steps by the ball's last step capped at one tile; otherwise it steps 4 pixels.
        int ex_a = Math.abs(GameEngine.stepDx);
        GameEngine.stepDx = 0;
        int ey_a = Math.abs(GameEngine.stepDy);
        GameEngine.stepDy = 0;
        scrollStepX = GameEngine.isMoving ? (ex_a < tileWidth ? ex_a : tileWidth) : 4;
        scrollStepY = GameEngine.isMoving ? (ey_a < tileHeight ? ey_a : tileHeight) : 4;

        // With 9 columns the camera moves left when the target is less than (9 - 1) * 24 / 2 = 96
        // pixels from its left edge, and right when it is more than 88 + 24 = 112 pixels away;
        // between those it stays put.
        if (cameraX > 0 && ex - cameraX < tileWidth * (viewTileCols - 1) / 2)
            cameraX -= scrollStepX;
        else if (cameraX + scrollStepX <= maxScrollX && ex - cameraX > 88 + tileWidth)
            cameraX += scrollStepX;
        else if (cameraX > 0 && ex - cameraX < 88 - tileWidth)
            cameraX -= scrollStepX;

        // Vertically the same rule applies with 96 as the lower limit and 96 + tileHeight, 120 for
        // 24-pixel tiles, as the upper one.
        if (cameraY > 0 && ey - cameraY < tileHeight * (viewTileRows - 1) / 2)
            cameraY -= scrollStepY;
        else if (cameraY < maxScrollY && ey - cameraY > 96 + tileHeight)
            cameraY += scrollStepY;
        else if (cameraY > 0 && ey - cameraY < 96 - tileHeight)
            cameraY -= scrollStepY;

        // The clamps run low first and then high, so the camera ends within 0..maxScroll whenever
        // maxScroll is not negative.
        if (cameraX < 0)
            cameraX = 0;
        if (cameraY < 0)
            cameraY = 0;
        if (cameraX > maxScrollX)
            cameraX = maxScrollX;
        if (cameraY > maxScrollY)
            cameraY = maxScrollY;
    }

    public static final void moveCamera(int x, int y)
    {
        // A move that would leave 0..maxScroll on an axis is dropped entirely for that axis rather
        // than clamped.
        if (cameraX + x >= 0 && cameraX + x <= maxScrollX)
            cameraX += x;
        if (cameraY + y >= 0 && cameraY + y <= maxScrollY)
            cameraY += y;
    }

    /**
     * Redraws the whole ring, using slot bounds that cover every column and row.
     */
    public static final void initView() { fillView(new short[]{0, 0, (short) (viewTileCols - 1), (short) (viewTileRows - 1)}); }

    private static final void fillView(short[] bounds)
    {
        // Resets the ring so that slot i holds column lastTileX + i and slot j holds row lastTileY
        // + j, then draws only the slots inside bounds, whose limits are inclusive slot indexes.
        lastTileX = cameraX / tileWidth;
        lastTileY = cameraY / tileHeight;
        ringY = 0;
        ringX = 0;
        for (int i = 0; i < viewTileCols; i++)
        {
            columnTiles[i] = lastTileX + i;

            for (int j = 0; j < viewTileRows; j++)
            {
                rowTiles[j] = lastTileY + j;
                if (i < bounds[0] | i > bounds[2] | j < bounds[1] | j > bounds[3])
                    continue;
                drawTile(offscreen, tileMap, (short) 2, i * tileWidth, j * tileHeight, columnTiles[i], rowTiles[j], tileSetCols, tileSetSize, tileWidth, tileHeight);
            }
        }
    }

    private static int getOffsetX(int tileIndex) { return frameOffsets[0][tileIndex]; }

    private static int getOffsetY(int tileIndex) { return frameOffsets[1][tileIndex]; }

    private static byte getTile(byte[][] map, int x, int y)
    {
        try
        {
            int dx, dy;

            // A coordinate one past the last column or row falls back to the last one, because the
            // ring asks for a column just beyond the map at the right or bottom edge. Anything
            // further out, or negative, throws inside the try and yields tile 0.
            dx = (x > mapWidth - 1) ? 1 : 0;
            byte[] col = map[x - dx];
            dy = (y > mapHeight - 1) ? 1 : 0;
            return col[y - dy];
        }
        catch (Exception e) { return 0; }

    }

    private static void drawTile(Graphics g, byte[][] map, short imgIndex, int x, int y, int i, int j, int cols, int size, int tileWidth, int tileHeight) { drawFrame(g, getTile(map, i, j), imgIndex, x, y, cols, size, tileWidth, tileHeight); }

    //отрисовываем кадры
    private static void drawFrame(Graphics g, short frameIndex, short imgIndex, int x, int y, int cols/*not used*/, int size/*not used*/, int tileWidth, int tileHeight)
    {
        // The clip is the tile cell, and the whole atlas is drawn shifted by the tile's offsets,
        // so only that tile's frame shows.
        g.setClip(x, y, tileWidth, tileHeight);
        g.drawImage(getCachedImage(imgIndex), x - getOffsetX(frameIndex), y - getOffsetY(frameIndex), Graphics.LEFT | Graphics.TOP);
    }

    //отрисовываем карту
    public static final void drawMap(Graphics g, int[] bounds)
    {
        setClipRect(g, bounds);
        // The ring wraps. The image is shifted by the ring start plus the camera's offset inside
        // its tile, and copies one ring width to the right and one ring height down fill the
        // wrapped part. Example: cameraX 50 and ringX 3 give dx = 2 + 72 = 74. The -15 moves the
        // map 15 pixels down.
        int dx = cameraX % tileWidth + ringX * tileWidth;

        int dy = cameraY % tileHeight + ringY * tileHeight - 15;
        g.drawImage(tilesImage, -dx, -dy, Graphics.LEFT | Graphics.TOP);
        // When the map fits within 176 by 220, only the first copy is drawn.
        if (mapWidth * tileWidth > 176 || mapHeight * tileHeight > 220)
        {
            g.drawImage(tilesImage, viewWidth - dx, -dy, Graphics.LEFT | Graphics.TOP);
            g.drawImage(tilesImage, -dx, viewHeight - dy, Graphics.LEFT | Graphics.TOP);
            g.drawImage(tilesImage, viewWidth - dx, viewHeight - dy, Graphics.LEFT | Graphics.TOP);
        }
    }

    //копируем массив с новой длиной
    public static final byte[] copyBytes(byte[] arr, int length)
    {
        // A negative length returns the same array, not a copy; otherwise the result is truncated
        // or padded with zeros to length. Example: {1, 2, 3} with length 5 gives {1, 2, 3, 0, 0}.
        if (length < 0)
            return arr;
        int n = arr.length;
        byte[] res = new byte[length];
        if (n > length)
            System.arraycopy(arr, 0, res, 0, length);
        else
            System.arraycopy(arr, 0, res, 0, n);
        return res;
    }

    //копируем массив с новой длиной
    public static final short[] copyShorts(short[] arr, int length)
    {
        // Follows the same rules as copyBytes, for short arrays.
        if (length < 0)
            return arr;
        int n = arr.length;
        short[] res = new short[length];
        if (n > length)
            System.arraycopy(arr, 0, res, 0, length);
        else
            System.arraycopy(arr, 0, res, 0, n);

        return res;
    }

    //заменяем часть массива другим массивом
    public static final short[] spliceShorts(short[] src, short[] with, int afterIndex, int replacedLength)
    {
        // Replaces replacedLength elements starting at afterIndex with all of with. Example: src
        // {1, 2, 3, 4}, with {9}, afterIndex 1 and replacedLength 2 give {1, 9, 4}.
        short[] newArray = new short[src.length - replacedLength + with.length];
        System.arraycopy(src, 0, newArray, 0, afterIndex);
        System.arraycopy(with, 0, newArray, afterIndex, with.length);
        System.arraycopy(src, afterIndex + replacedLength, newArray, afterIndex + with.length, newArray.length - afterIndex - with.length);
        return newArray;
    }

    //случайное значение
    public static final int randomInt(int max)
    {
        if (max < 0)
            return 0;
        // The result is 0..max inclusive; clearing the sign bit keeps the remainder from being
        // negative.
        return (random.nextInt() & 0x7fffffff) % (max + 1);
    }

    //cos в градусах
    public static final int cosDegrees(int angle)
    {
        // cosTable holds cos for 0..90 degrees scaled by 10000, and the other quadrants mirror it.
        // For example, 120 reads entry 60 and returns -5000.
        if (angle >= 90 && angle <= 180)
        {
            angle = 90 - (angle - 90);
            return -cosTable[angle];
        }
        if (angle >= 180 && angle <= 270)
        {
            angle -= 180;
            return -cosTable[angle];
        }
        if (angle >= 270 && angle <= 360)
        {
            angle = 90 - (angle - 270);
            return cosTable[angle];
        }
        // Angles from 0 to 90 read the table directly; the branches above expect an angle in
        // 0..360.
        return cosTable[angle];
    }

    //sin в градусах
    public static final int sinDegrees(int angle)
    {
        // Uses sin(a) = cos(90 - a) with the same table. Example: 30 reads entry 60 and returns
        // 5000, and 200 reads entry 70 and returns -3420.
        if (angle >= 90 && angle <= 180)
        {
            return cosTable[angle - 90];
        }
        if (angle >= 180 && angle <= 270)
        {
            angle = 90 - (angle - 180);
            return -cosTable[angle];
        }
        if (angle >= 270 && angle <= 360)
        {
            return -cosTable[angle - 270];
        }
        angle = 90 - angle;
        return cosTable[angle];
    }

    //нормализация угла в градусах
    public static final short normalizeAngle(int angle)
    {
        // Shifts by one turn at most: -30 becomes 330 and 400 becomes 40, while 360 itself is
        // kept.
        if (angle < 0) return (short) (angle + 360);
        if (angle > 360) return (short) (angle - 360);
        return (short) angle;
    }

    //сохраняем запись в хранилище
    private static boolean saveRecord(ByteArrayOutputStream baos, String name)
    {
        try
        {
            // Opening with create set to true makes the store if it is missing.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try
            {
                // Data always goes in record 1. In a new store, setRecord fails and addRecord
                // creates the record, which takes id 1 as the first record. Other failures return
                // false.
                rs.setRecord(1, baos.toByteArray(), 0, baos.size());
            }
            catch (RecordStoreException e)
            {
                rs.addRecord(baos.toByteArray(), 0, baos.size());
            }
            rs.closeRecordStore();
            return true;
        }
        catch (RecordStoreException rse) { return false; }
    }

    public static final boolean deleteRecord(String name)
    {
        try
        {
            // Also returns true when the store is already absent. For the game store,
            // savedGameExists is cleared so the flag follows the store.
            if (recordExists(name))
                RecordStore.deleteRecordStore(name);
            if (name == "G")
                GameEngine.savedGameExists = false;
            return true;
        }
        catch (Exception e) { return false; }
    }

    public static final boolean recordExists(String name)
    {
        try
        {
            // Opening without create fails for a missing store, and that failure is how this test
            // answers false.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            rs.closeRecordStore();
            return true;
        }
        catch (Exception e) { return false; }
    }

    //сохраняем настройки
    public static final void saveSettings()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Three menu selections are stored as ints in store S, and loadSettings reads them
            // back in this order.
            dos.writeInt(GameEngine.menuSelections[0]);
            dos.writeInt(GameEngine.menuSelections[1]);
            dos.writeInt(GameEngine.menuSelections[2]);

            saveRecord(baos, "S");
        }
        catch (IOException e) { return; }
    }

    //грузим настройки
    public static final void loadSettings()
    {
        // If the store is missing or unreadable, the current selections stay as they are and are
        // still applied below.
        if (recordExists("S"))
        {
            RecordStore rs = null;
            try
            {
                rs = RecordStore.openRecordStore("S", false);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

                GameEngine.menuSelections[0] = (byte) dis.readInt();
                GameEngine.menuSelections[1] = (byte) dis.readInt();
                GameEngine.menuSelections[2] = (byte) dis.readInt();

                rs.closeRecordStore();
            }
            catch (Exception e)
            {
                try { rs.closeRecordStore(); } catch (Exception ce) { }
            }
        }
        // Selection 0 means on for both sound and vibration; the third selection becomes the
        // difficulty.
        Feedback.setSoundEnabled(GameEngine.menuSelections[0] == 0);
        Feedback.setVibrateEnabled(GameEngine.menuSelections[1] == 0);
        GameEngine.difficulty = GameEngine.menuSelections[2];
    }

    //сохранение игры
    public static final void saveGame()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // This field order is the layout of the G record and must match loadGame exactly.
            // Every value is written as an int, even where the field is a byte or a short.
            dos.writeInt(GameEngine.levelIndex);
            dos.writeInt(GameEngine.slotCount);
            dos.writeInt(GameEngine.currentSlot);
            dos.writeInt(GameEngine.ballX);
            dos.writeInt(GameEngine.ballY);
            dos.writeInt(GameEngine.ballAngle);
            // A ball at rest is saved with speed 0.
            dos.writeInt(GameEngine.isMoving ? GameEngine.ballSpeed : 0);

            for (int i = 0; i < 5; i++)
                dos.writeInt(GameEngine.slotScores[i]);
            for (int i = 0; i < 5; i++)
                dos.writeInt(GameEngine.slotMoves[i]);

            dos.writeInt(GameEngine.ballPath.length);
            for (int i = 0; i < GameEngine.ballPath.length; i++)
                dos.writeInt(GameEngine.ballPath[i]);

            // Only slotCount name arrays are written, each as its length followed by its bytes.
            for (int i = 0; i < GameEngine.slotCount; i++)
            {
                dos.writeInt(GameEngine.slotNames[i].length);
                for (int j = 0; j < GameEngine.slotNames[i].length; j++)
                    dos.writeInt(GameEngine.slotNames[i][j]);
            }

            for (int i = 0; i < 5; i++)
                if (GameEngine.slotInPlay[i])
                    dos.writeInt(1);
                else dos.writeInt(0);

            if (saveRecord(baos, "G"))
                GameEngine.savedGameExists = true;
        }
        catch (IOException e) { return; }
    }

    //грузим игру
    public static final void loadGame()
    {
        if (recordExists("G"))
        {
            RecordStore rs = null;
            try
            {
                rs = RecordStore.openRecordStore("G", false);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

                // Values are cast back to the widths of their fields, so a stored int outside byte
                // or short range wraps.
                GameEngine.levelIndex = (byte) dis.readInt();
                GameEngine.slotCount = (byte) dis.readInt();
                GameEngine.currentSlot = (byte) dis.readInt();

                short[] bpoints = {(short) dis.readInt(), (short) dis.readInt()};

                // A stored coordinate of -1 keeps the current ball position.
                GameEngine.ballX = bpoints[0] == -1 ? GameEngine.ballX : bpoints[0];
                GameEngine.ballY = bpoints[1] == -1 ? GameEngine.ballY : bpoints[1];

                GameEngine.ballAngle = (short) dis.readInt();
                GameEngine.ballSpeed = (short) dis.readInt();
                GameEngine.slotScores = new short[5];
                for (int i = 0; i < 5; i++)
                    GameEngine.slotScores[i] = (short) dis.readInt();
                GameEngine.slotMoves = new byte[5];
                for (int i = 0; i < 5; i++)
                    GameEngine.slotMoves[i] = (byte) dis.readInt();
                GameEngine.ballPath = new short[(short) dis.readInt()];
                for (int i = 0; i < GameEngine.ballPath.length; i++)
                    GameEngine.ballPath[i] = (short) dis.readInt();
                GameEngine.slotNames = new byte[GameEngine.slotCount][];
                for (int i = 0; i < GameEngine.slotCount; i++)
                {
                    GameEngine.slotNames[i] = new byte[(byte) dis.readInt()];
                    for (int j = 0; j < GameEngine.slotNames[i].length; j++)
                        GameEngine.slotNames[i][j] = (byte) dis.readInt();
                }

                GameEngine.slotInPlay = new boolean[5];
                for (int i = 0; i < 5; i++)
                    GameEngine.slotInPlay[i] = dis.readInt() != 0;

                // loadLevel runs only when the game is not being resumed.
                if (!GameEngine.resumingGame)
                    GameEngine.loadLevel();

                GameEngine.savedGameExists = true;

                rs.closeRecordStore();
            }
            catch (Exception e)
            {
                // Any read failure closes the store, deletes the saved game and sets pendingState
                // to 2.
                try { rs.closeRecordStore(); } catch (Exception ce) { }
                deleteRecord("G");
                GameEngine.pendingState = 2;
            }
        }
    }

    //сохраняем таблицы
    public static final void saveTables()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Store H holds savedPath as a length followed by its values, then 15 name arrays.
            dos.writeInt(GameEngine.savedPath.length);
            for (int i = 0; i < GameEngine.savedPath.length; i++)
                dos.writeInt(GameEngine.savedPath[i]);

            for (int i = 0; i < 15; i++)
            {
                dos.writeInt(GameEngine.recordNames[i].length);
                for (int j = 0; j < GameEngine.recordNames[i].length; j++)
                    dos.writeInt(GameEngine.recordNames[i][j]);
            }

            saveRecord(baos, "H");
        }
        catch (IOException e) { return; }
    }

    //грузим таблицы
    public static final void loadTables()
    {
        if (recordExists("H"))
        {
            RecordStore rs = null;
            try
            {
                rs = RecordStore.openRecordStore("H", false);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

                short linksSize = (short) dis.readInt();
                GameEngine.savedPath = new short[linksSize];

                // While savedPath is read, the value at position 1, and then at each next position
                // found by adding value * 3 + 2, is copied into levelInfo from 31 upward. Example:
                // savedPath[1] = 2 puts 2 in levelInfo[31] and makes position 1 + 2 * 3 + 2 = 9
                // the next one.
                int lin = 1;
                int lev = 0;
                for (int i = 0; i < linksSize; i++)
                {
                    GameEngine.savedPath[i] = (short) dis.readInt();
                    if (i == lin)
                    {
                        GameEngine.levelInfo[31 + lev] = GameEngine.savedPath[i];
                        lin = lin + GameEngine.savedPath[i] * 3 + 2;
                        lev++;
                    }
                }

                // recordNames is replaced with 15 empty arrays before they are filled, so a read
                // error partway through leaves the remaining ones empty.
                GameEngine.recordNames = new byte[15][0];
                for (int i = 0; i < 15; i++)
                {
                    GameEngine.recordNames[i] = new byte[(short) dis.readInt()];
                    for (int j = 0; j < GameEngine.recordNames[i].length; j++)
                        GameEngine.recordNames[i][j] = (byte) dis.readInt();
                }

                rs.closeRecordStore();
            }
            catch (Exception e)
            {
                try { rs.closeRecordStore(); } catch (Exception ce) { }
            }
        }
    }

    public MainCanvas()
    {
        // Full-screen mode is set before the canvas is registered as the shared instance.
        setFullScreenMode(true);
        instance = this;
    }

    /**
     * Indexed by the anchor field in negShift.
     */
    private static final int[] shiftIndex = {31, 1, 0};

    /**
     * One atlas per font; each stays null until loadFont loads it.
     */
    public static final Image fontImages[] = new Image[3];

    public static short[] textOffsets;
    public static byte[] textData;

    /**
     * Thirteen slots for the images <n>.png, filled on demand by getCachedImage and emptied by the
     * stage loaders.
     */
    public static Image[] cachedImages = new Image[13];

    private static final byte[][] GLYPH_OFFSET_X = new byte[3][];
    private static final byte[][] GLYPH_OFFSET_Y = new byte[3][];
    private static final byte[][] GLYPH_ADVANCE = new byte[3][];
    private static final byte[] GLYPH_HEIGHT = new byte[3];
    private static final byte[] GLYPH_WIDTH = new byte[3];
    private static final byte[] GLYPH_SPACING = new byte[3];

    /**
     * Starts at a value no stage uses, so the first call to any stage always does its work.
     */
    private static byte loadState = -100;

    /**
     * Four metrics per character, indexed by character << 2.
     */
    public static short[] charImageIndex;
    public static short[] charMetrics;

    /**
     * String start indexes into glyphRecords, whose records are four slots apart.
     */
    public static short[] charGlyphStart;
    public static short[] glyphRecords;

    /**
     * A rectangle in {left, top, right, bottom} form.
     */
    public static final int[] playArea =                {0, 15, 176, 207};

    public static byte[][] tileMap;
    public static int tileWidth = 24, tileHeight = 24, tileSetCols = 6, tileSetRows = 7, tileSetSize = tileSetCols * tileSetRows;
    public static short mapWidth = 20, mapHeight = 20;

    /**
     * Pixel offset of the view's top-left corner within the map.
     */
    public static int cameraX;
    public static int cameraY;
    public static int scrollStepX;
    public static int scrollStepY;
    /**
     * The tile the camera was in when the ring was last updated.
     */
    public static int lastTileX;
    public static int lastTileY;
    /**
     * The ring slots that currently hold the leftmost column and the topmost row.
     */
    public static int ringX;
    public static int ringY;
    public static int maxScrollX;
    public static int maxScrollY;
    /**
     * These start with the same values that loadTileInfo computes.
     */
    public static int viewTileCols = 175 / tileWidth + 2;
    public static int viewTileRows = 191 / tileHeight + 2;
    public static int viewWidth = viewTileCols * tileWidth;
    public static int viewHeight = viewTileRows * tileHeight;
    /**
     * The map column and row held by each ring slot.
     */
    public static int[] columnTiles = new int[viewTileCols];
    public static int[] rowTiles = new int[viewTileRows];
    public static byte[] tileTypes;

    public static Image tilesImage;
    /**
     * Drawing target for the tile ring and for the scroll list's line buffer.
     */
    public static Graphics offscreen;
    /**
     * Atlas offsets per tile id, [0] for x and [1] for y, read by getOffsetX and getOffsetY.
     */
    public static short[][] frameOffsets = null;

    /**
     * Seeded from the clock, so each run gives a different sequence.
     */
    private static Random random = new Random(System.currentTimeMillis());

    //таблица для вычисления cos
    public static final short[] cosTable = {
            10000,
            9998,
            9994,
            9986,
            9976,
            9962,
            9945,
            9925,
            9903,
            9877,
            9848,
            9816,
            9781,
            9744,
            9703,
            9659,
            9613,
            9563,
            9511,
            9455,
            9397,
            9336,
            9272,
            9205,
            9135,
            9063,
            8988,
            8910,
            8829,
            8746,
            8660,
            8572,
            8480,
            8387,
            8290,
            8192,
            8090,
            7986,
            7880,
            7771,
            7660,
            7547,
            7431,
            7314,
            7193,
            7071,
            6947,
            6820,
            6691,
            6561,
            6428,
            6293,
            6157,
            6018,
            5878,
            5736,
            5592,
            5446,
            5299,
            5150,
            5000,
            4848,
            4695,
            4540,
            4384,
            4226,
            4067,
            3907,
            3746,
            3584,
            3420,
            3256,
            3090,
            2924,
            2756,
            2588,
            2419,
            2250,
            2079,
            1908,
            1736,
            1564,
            1392,
            1219,
            1045,
            872,
            698,
            523,
            349,
            175,
            0};

}
