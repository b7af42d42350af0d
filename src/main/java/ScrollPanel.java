import javax.microedition.lcdui.Graphics;

/**
 * Paints the table cells that carry the scroll-panel marker, one item per row. The selected row's
 * item scrolls horizontally when it is wider than its column.
 */
final class ScrollPanel {

    public int selectedRow;

    public Item[] items;

    public TableView table;

    /** X offset */
    public int scrollDelta;

    public int scrollStep;

    private int viewHeight;
	private int topLimit;

	private int scrollResetValue = 35;

    public ScrollPanel(int topCoordinate, int viewHeight)
    {
        super();
        this.scrollStep = scrollResetValue;

        this.topLimit = topCoordinate;
        this.viewHeight = viewHeight;
    }

    public final void reset() {
    	this.scrollStep = scrollResetValue;
    	this.scrollDelta = 0;
    }

    /**
     * table and items must be set, with items indexed by row. Always returns 0. Each paint either
     * lowers scrollStep by 7 or advances scrollDelta by 2. At 0 or below both reset, which from 35
     * takes five decrements.
     */
    public final int paintItem(Graphics g, int x, int y, int row, int col, int align) {
        int height = 0;
        int sizeWidth = this.table.getColumnWidth(2);



        // if selected and the text overflows the column
        if ( row == selectedRow && this.items[row].getWidth() > this.table.getColumnWidth(col)  ) {
            height =  this.items[row].drawShifted(g, this.scrollDelta, x, y, align);

            // horizontal scrolling
            if ( height < viewHeight - scrollResetValue ) {
                this.items[row].drawShifted(g, 0, height + this.scrollStep, y, align);
            }

            // scrolling speed
            if (height <= viewHeight - sizeWidth + 2) {
                this.scrollStep -= 7;
            }
            else {
                this.scrollDelta += 2;
            }

            // scrolling limit
            if (this.scrollStep <= 0) {
                this.scrollStep = scrollResetValue;
                this.scrollDelta = 0;
            }

        }
        else {
        	// Unselected items are drawn only above topLimit.
        	if (y < this.topLimit) {
        		this.items[row].draw(g, x, y, align);
        	}
        }

        return 0;
    }
}
