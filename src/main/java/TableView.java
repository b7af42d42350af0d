/*
 * Lays out and paints a grid of text cells, with an optional header, per-row and per-column
 * colors, fonts and alignment, separator lines and a single selected cell or row. Each cell takes
 * its width or height plus a 2 px border plus a 1 px gap. paint, getTotalHeight, getRowY and
 * getRowAt all use this same arithmetic, so their results agree. A column width of -1 is filled in
 * lazily by layout() before the next paint or height query, and cells whose text is "!!!" are
 * handed to the attached ScrollPanel.
 */
import javax.microedition.lcdui.Graphics;

public final class TableView {
	protected boolean hasHeader;
	protected int rowCount;
    protected int columnCount;

    protected int rowGap;
    protected int colGap;

	/**
	 * Additional margin for horizontal margin
	 */
	protected int textMargin = 0;

    /** Whether to draw cell background or not */
    protected boolean drawBackground = true;

    protected int width;
    protected int headerHeight;
    protected int[] rowHeights;
    protected int[] columnWidths;

    /** Column index to stretch to full width, -1 for none */
    protected int stretchColumn;

    protected BitmapFont font;
    protected BitmapFont headerFont;
    protected BitmapFont selectedFont;
    protected BitmapFont[] columnFonts;
    protected BitmapFont[] rowFonts;

    protected int headerAlign;

    protected int defaultColor;
    protected int focusColor;
    /**
     * -1 marks an unset entry in rowColors, columnColors and columnAlign; lookups then fall back
     * to the next source or to the default.
     */
    protected int[] rowColors;
    protected int[] columnColors;

    protected int defaultAlign;
    protected int[] columnAlign;
    protected String[] headerTexts;
    protected String[] cellTexts;

    /** Whether this table has focus */
    protected boolean hasFocus;
    /** Whether the background of a fully selected row is filled */
    protected boolean hasCursor;

    protected int cursorColor;
    protected int cursorBg;

    protected boolean hasSeparators;

    protected int separatorColor;
    /** Inset of the separator lines at the outer columns */
    protected int separatorInset;
    protected boolean drawFirstSeparator;

    protected boolean hasSelection;

    protected int selectedRow;
    /**
     * -2 selects the whole row; any column index selects that single cell.
     */
    protected int selectedColumn;

    /** Indicates if values have changed, and layout needs recomputation */
    protected boolean layoutDirty;

    protected ScrollPanel scrollPanel;


	/**
	 * width is in pixels. No header font is passed, so this table never has a header.
	 */
	public TableView(int rowCount, int columnCount, BitmapFont font,
			int defaultColor, int defaultAlign, int width) {
		this(rowCount, columnCount, null, font, 0, defaultColor, defaultAlign, width)	;
	}

    private TableView(int rowCount, int columnCount,
            BitmapFont headerFont, BitmapFont font,
            int headerAlign, int defaultColor,
            int defaultAlign, int width) {

    	hasCursor = false;
    	hasSeparators = false;

        this.hasHeader = headerFont != null;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.rowGap = 1;
        this.colGap = 1;
        this.headerHeight = (hasHeader) ? headerFont.getHeight() : 0;
        this.width = width;

        // row heights
        rowHeights = new int[rowCount];
        for (int i = 0; i < rowCount; ++i) {
            rowHeights[i] = font.getHeight();
        }

        // column widths
        columnWidths = new int[columnCount];
        stretchColumn = -1;

        this.headerFont = headerFont;
        this.font = font;

        columnFonts = new BitmapFont[columnCount];
        rowFonts = new BitmapFont[rowCount];

        this.headerAlign = headerAlign;

        // A selected cell is painted in focusColor while the table lacks focus; the color starts
        // equal to defaultColor.
        focusColor = defaultColor;
        this.defaultColor = defaultColor;
        rowColors = new int[rowCount];
        for (int i = 0; i < rowCount; ++i) {
            rowColors[i] = -1;
        }
        columnColors = new int[columnCount];
        for (int i = 0; i < columnCount; ++i) {
            columnColors[i] = -1;
        }

        this.defaultAlign = defaultAlign;
        columnAlign = new int[columnCount];
        for (int i = 0; i < columnCount; ++i) {
            columnAlign[i] = -1;
        }

        if (hasHeader) {
            headerTexts = new String[columnCount];
        }
        // Cells are stored row-major in one flat array, and getCellIndex maps (row, column) into
        // it.
        cellTexts = new String[rowCount * columnCount];

        layoutDirty = false;
    }

    public final int getRowCount() {
        return rowCount;
    }

    public final void setScrollPanel(ScrollPanel scrollPanel) {
    	this.scrollPanel = scrollPanel;

    }

    public final void hideBackground() {
        this.drawBackground = false;
    }

    private int getTotalHeight() {
        if (layoutDirty)
            layout();

        int totalHeight = 0;
        // Each row adds its height, a 2 px border and rowGap, and the final gap is removed
        // afterwards. Example: three 10 px rows with rowGap 1 give 3 * 13 - 1 = 38.
        totalHeight += (hasHeader) ? (headerHeight + 2 + rowGap) : 0;

        for (int i = 0; i < rowCount; ++i) {
            totalHeight += rowHeights[i] + 2 + rowGap;
        }

        // subtract last row gap
        if (hasHeader || rowCount > 0)
            totalHeight -= rowGap;

        return totalHeight;
    }

    public final void setText(int r, int c, String text) {
        // Row -1 addresses the header texts, which exist only when a header font was given.
        if (r == -1) { // header
            headerTexts[c] = text;
        } else {
            cellTexts[getCellIndex(r, c)] = text;
        }
    }

    private BitmapFont getCellFont(int r, int c) {
        // Lookup order is the column font, then the row font, then the table font.
        BitmapFont f = columnFonts[c];
        if (f != null)
            return f;
        return getRowFont(r);
    }

    private BitmapFont getRowFont(int r) {
        BitmapFont f = rowFonts[r];
        if (f != null)
            return f;
        return font;
    }

    /**
     * The outline color and the fill behind a fully selected row. The fill is switched on here as
     * well.
     */
    public final void select(int outlineColor, int fillColor) {
        hasFocus = true;

        this.cursorColor = outlineColor;
        this.hasCursor = true;
        this.cursorBg = fillColor;
    }

    public final void setSeparatorColor(int sepColor) {
        setSeparator(sepColor, 0, false);
    }

    private void setSeparator(int sepColor, int inset, boolean drawFinalLine) {
        this.hasSeparators = true;

        this.drawFirstSeparator = drawFinalLine;

        this.separatorColor = sepColor;
        this.separatorInset = inset;
    }

    private int getCellColor(int r, int c) {
        // Column colors win over row colors. Because -1 means unset in both, the value -1 cannot
        // be stored as a real color.
        int color = columnColors[c];
        if (color != -1)
            return color;
        color = rowColors[r];
        if (color != -1)
            return color;

        return defaultColor;
    }

    public final void setColumnAlign(int c, int align) {
        columnAlign[c] = align;
    }

    private int getColumnAlign(int c) {
        int align = columnAlign[c];
        if (align != -1)
            return align;

        return defaultAlign;
    }

    private int getRowHeight(int r) {
        return rowHeights[r];
    }

    /**
     * Width -1 makes this the column that layout() stretches; only the last column given -1 is
     * tracked, until it is given a width of its own. The layout is recomputed on the next paint
     * or height query.
     */
    public final void setColumnWidth(int c, int width) {
        columnWidths[c] = width;
        if (width == -1) {
            stretchColumn = c;
        } else if (stretchColumn == c) {
            stretchColumn = -1;
        }

        layoutDirty = true;
    }

    public final int getColumnWidth(int c) {
        // Returns the stored width without running layout(), so a stretched column reads -1 until
        // the next paint or height query lays it out.
        return columnWidths[c];

    }

    public final int getRowAt(int absY) {
        // Walks upward from the table's bottom; paintHeight drops to the top of each row in turn,
        // and the last row has no trailing gap. With three 10 px rows and rowGap 1 (total 38), y
        // 30 meets top 26 and returns 2, and y 20 returns 1. A y of 12, which is in a gap, returns
        // the row above, 0. Any y from 38 up returns rowCount.
        int paintHeight = getTotalHeight();
        int y = absY;

        int rc = getRowCount();


        while ( rc > 0) {
            if (y >= paintHeight) {
                return rc;
            }

            if (rc == getRowCount() ) {
            	paintHeight -= getRowHeight(rc-1) + 2 ;
            }
            else
            	paintHeight -= getRowHeight(rc-1) + 2 + rowGap;

            --rc;
        }
        return 0;
    }

    public final void setSelectedCell(int row, int column) {
        this.selectedRow = row;
        this.selectedColumn = column;

        // Column -2 in setSelectedCell means the whole row is selected.
        this.hasSelection = true;
    }

    public final int getSelectedRow() {
        return selectedRow;
    }

    public final int getSelectedY() {
        // Uses the same arithmetic as getRowY, but returns -1 before any cell has been selected.
        if (!hasSelection)
            return -1;

        int paintY = (hasHeader) ? (headerHeight + 2 + rowGap) : 0;
        for (int i = 0; i < selectedRow; ++i) {
            paintY +=  rowHeights[i] + 2 + rowGap;
        }
        return paintY;
    }

    public final int getSelectedBottom() {
        if (!hasSelection)
            return -1;

        int paintY = getSelectedY();
        // Adds only the row height and not the 2 px border, so the value lies inside the painted
        // cell.
        return paintY + rowHeights[selectedRow];
    }

    public final int getRowY(int row) {
        // Offset from the table's top. Example: a 12 px header, rowGap 1 and 10 px rows put row 2
        // at 15 + 2 * 13 = 41.
        int paintY = (hasHeader) ? (headerHeight + 2 + rowGap) : 0;
        for (int i = 0; i < row; ++i) {
            paintY +=  rowHeights[i] + 2 + rowGap;
        }
        return paintY;
    }

    public final int getRowBottom(int row) {
        int paintY = getRowY(row);
        return paintY + rowHeights[row];
    }

    public final synchronized void layout() {
        // give the stretched column the remaining width
        if (stretchColumn != -1) {
            // Example: width 100, columns 20, -1 and 30, and colGap 1 give the stretched column
            // 100 - 23 - 33 = 44.
            int columnWidth = width;

            for (int i = 0; i < columnCount; ++i) {
                if (i == stretchColumn)
                    continue;
                columnWidth -= columnWidths[i] + 2 + colGap;
            }

            columnWidths[stretchColumn] = columnWidth;
        }
        layoutDirty = false;
    }

    public final int paint(Graphics g, int ax, int ay) {
        if (layoutDirty)
            layout();

        int paintX;
        int paintY = ay;

        // paint header
        if (hasHeader) {
            paintX = ax;
            for (int i = 0; i < columnCount; ++i) {
                drawCell(g, paintX, paintY, i, -1, headerAlign, headerFont);
                paintX += columnWidths[i] + 2 + colGap;
            }
            paintY += headerHeight + 2 + rowGap;
        }

        // paint rows
        for (int r = 0; r < rowCount; ++r) {
            paintX = ax;
            boolean selectedRow = hasSelection && this.selectedRow == r;

            // A whole-row selection is outlined only while the table has focus. Cells repaint
            // their own background afterwards, so the cursor fill stays visible only between
            // cells, or everywhere after hideBackground(); the outline is drawn after the cells.
            if (selectedRow && selectedColumn == -2  && hasFocus) {
                if (hasCursor) {
                    g.setColor(cursorBg);
                    g.fillRect(paintX, paintY - 1, width + 1, rowHeights[r] + 1);
                }
            }

            for (int col = 0; col < columnCount; ++col) {
                boolean selectedCell = selectedRow && selectedColumn == col;
                // A cell counts as highlighted when it is the selected cell or lies in a whole-row
                // selection; without focus it takes focusColor instead of its usual color.
                boolean highlightSelection = selectedCell || (selectedRow && selectedColumn == -2);

                // draw cell
                drawCell(g, paintX, paintY, col, r,
                        (highlightSelection ?
                                (hasFocus ? getCellColor(r, col) : focusColor)
                                : getCellColor(r, col)
                        ),
                        (highlightSelection && selectedFont != null) ? selectedFont : getCellFont(r, col)
                );

                if (selectedCell && hasFocus) {
                    g.setColor(cursorColor);
                    // Drawn after the cell so the cell's background does not cover it; width + 1
                    // and height + 1 trace the 2 px-larger cell box.
                    g.drawRect(paintX, paintY, columnWidths[col] + 1, rowHeights[r] + 1);
                }

                if (hasSeparators) {
                    g.setColor(separatorColor);

                    // Vertical lines are drawn only at the right edge of inner columns, never at
                    // the far left or far right. Every cell draws a horizontal line at paintY - 2,
                    // and the last row also draws one at its bottom. The outer columns' horizontal
                    // lines are shortened by separatorInset.
                    int leftLine = (col == 0) ? (paintX + separatorInset) : paintX - 1;
                    int topLine = paintY - 2;
                    int rightLine = (col == columnCount - 1) ? (paintX + columnWidths[col] + 1 - separatorInset) : paintX + columnWidths[col] + 1;
                    int bottomLine = paintY + rowHeights[r];

                    // top
                    g.drawLine(leftLine, topLine, rightLine, topLine);
                    // right
                    if (col != columnCount - 1) {
                        g.drawLine(rightLine, topLine, rightLine, bottomLine);
                    }
                    // bottom
                    if (r == rowCount - 1) {
                        g.drawLine(leftLine, bottomLine, rightLine, bottomLine);
                    }
                    // extra line right of the first column
                    if (drawFirstSeparator && col == 0) {
                        g.drawLine(rightLine + 1, topLine, rightLine + 1, bottomLine);
                    }
                }

                // Advances by width, the 2 px border and colGap, matching layout().
                paintX += columnWidths[col] + 2 + colGap;
            }
            if (selectedRow && selectedColumn == -2  && hasFocus) {
                g.setColor(cursorColor);
                g.drawRect(ax, paintY - 1, this.width + 1, this.rowHeights[r] + 1);
            }
        paintY += rowHeights[r] + 2 + rowGap;
        }

        // subtract last row gap
        if (hasHeader || rowCount > 0)
            paintY -= rowGap;
        // The painted height equals getTotalHeight() for the same layout.
        return paintY - ay;
    }

    private void drawCell(Graphics g, int x, int y, int column, int row, int color, BitmapFont font) {
        int width = columnWidths[column];
        int align = getColumnAlign(column);

        int height;
        String text;
        if (row == -1) { // header
            height = headerHeight;
            text = headerTexts[column];
        } else {
            height = rowHeights[row];
            text = cellTexts[getCellIndex(row, column)];
        }

        // paint cell background
        if (drawBackground) {
            g.setColor(color);
            // The background covers the cell plus its 2 px border.
            g.fillRect(x, y, width + 2, height + 2);
        }
        // Text is inset one pixel inside that border.
        ++x; ++y;
        // cells marked with this text are painted by the scroll panel
        if(text == "!!!")
        {
			// The check uses ==, so only the same String instance, such as the identical interned
			// literal, is delegated; an equal string built at run time is drawn as ordinary text.
			scrollPanel.paintItem(g, x + textMargin, y, row, column, align );
            return;
        }

        int nlChar = '\n';
        if (text != null) {
            int sIdx = 0;
            // The loop draws every line except the last, moving y down by font height plus line
            // spacing. The last line, or the whole text when it has no newline, is drawn by the
            // switch after the loop. Example: "a\nb" draws "a", finds no further newline and
            // leaves "b" for that switch; a trailing newline leaves an empty last line.
            int nlIdx = text.indexOf(nlChar);
            String currText = text;

            if (nlIdx != -1) {
                // lines followed by a newline char
            	currText = text.substring(sIdx, nlIdx);

                for (;;)
                {
                    // draw text line
                    switch(align & 0xd) {
                        case Graphics.LEFT:
                            font.drawString(g, currText, x + textMargin, y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case Graphics.RIGHT:
                            font.drawString(g, currText, x + width - textMargin, y, Graphics.TOP | Graphics.RIGHT);
                            break;
                        case Graphics.HCENTER:
                            font.drawString(g, currText, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
                            break;
                    }
                    y += font.getHeight() + font.getLineSpacing();

                    // check for next in succession
                    sIdx = nlIdx + 1;
                    nlIdx = text.indexOf(nlChar, sIdx);
                    if (nlIdx == -1){
                        // last string
                        currText = text.substring(sIdx);
                        break;
                    }
                    else {
                    	currText = text.substring(sIdx, nlIdx);
                    }
                }
            }
            // draw text line
            switch(align & 0xd) {
                case Graphics.LEFT:
                    font.drawString(g, currText, x + textMargin, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case Graphics.RIGHT:
                    font.drawString(g, currText, x + width - textMargin, y, Graphics.TOP | Graphics.RIGHT);
                    break;
                case Graphics.HCENTER:
                    font.drawString(g, currText, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
                    break;
            }
        }
    }

    private int getCellIndex(int row, int column) {
        // Example: with 3 columns, row 2 column 1 maps to index 7.
        return row * columnCount + column;
    }
}
