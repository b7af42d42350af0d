/*
 * Lays out and paints a vertically scrolling menu with these optional parts: a truncated title, a
 * picture with an attached Item and a ">>" link strip, a heading, a list of selectable text rows
 * and a footer Item. setImage and setItems compute sizes ahead of time. paint positions every row
 * box in unscrolled coordinates and records the viewport in contentTop, viewHeight and
 * contentHeight. clampScroll, the hit tests and scrollDown read those values afterwards, so a
 * paint must come first for current results. Selection index -1 stands for the picture link, and
 * keys either move the selection or, when there are no items, scroll in 10-pixel steps.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ListView
{
	/**
	 * Shared by every ListView and read by the constructor, so screenWidth and defaultFont must be
	 * set before the first instance is built.
	 */
	public static int screenWidth;
	public static int screenHeight;

	public static BitmapFont defaultFont;

	public static int backgroundColor;
	public static BitmapFont bodyFont;
	public static int highlightColor;

	private String title;

	private Image image;
	/**
	 * Picture height minus the link strip when a link is set; paint uses it as the clip height for
	 * imageItem.
	 */
	private int imageHeight;
	private Item imageItem;
	private String imageLink;
	/**
	 * Link strip rectangle relative to the picture's top-left corner; paint adds the current y to
	 * place it.
	 */
	private Region linkBox;
	private boolean imageOnTop;

	private String heading;

	private int itemCount;
	private int textWidth;
	/**
	 * -1 selects the picture link, otherwise this is an index into items.
	 */
	private int selectedIndex;
	private String[] items;
	/**
	 * Stays null unless some item is too wide; then only the overflowing entries hold wrapped
	 * lines.
	 */
	private Vector[] wrappedLines;
	/**
	 * Heights come from setItems, while x and y are rewritten by each paint in unscrolled
	 * coordinates.
	 */
	private Region[] itemBoxes;

	/**
	 * Last painted link rectangle, read by the hit tests; linkY excludes scroll, which getLinkTop
	 * subtracts when the picture scrolls with the content.
	 */
	private int linkY;
	private int linkHeight;
	private int linkX;
	private int linkWidth;
	private Item footerItem;

	/** The y position, absolute */
	private int contentTop;
	/** Height of the painted content */
	private int contentHeight;
	/** Vertical scroll offset of the content */
	private int scrollOffset;

	/** The viewport's height */
	private int viewHeight;

	/**
	 * Each pass keeps the first i characters of the already shortened title and appends "...", so
	 * the text loses 4 characters net per pass: a 20-character title becomes 19 characters (16
	 * plus "..."), then 15, until defaultFont fits it within screenWidth.
	 */
	ListView(String title)
	{
		if (title != null)
		{
			// make title fit
			int i = title.length() - 4;

			while (defaultFont.measureWidth(title) > screenWidth)
			{
				title = new StringBuffer()
					.append(title.substring(0, i)).append("...").toString();

				i -= 4;
			}
		}

		this.title = title;
	}

	final void setImage(Image image, Item item, boolean onTop)
	{
		setImage(image, item, null, onTop);
	}

	/**
	 * With a link, the strip sits right of the picture along its bottom edge. Example: a 40x60
	 * image and a 10 px body font give a strip at x 40, y 47, width screenWidth - 40, height 13,
	 * and imageHeight becomes 47.
	 */
	final void setImage(Image image, Item item, String link, boolean onTop)
	{
		this.image = image;
		imageItem = item;
		imageLink = link;
		imageHeight = this.image.getHeight();

		if (link != null)
		{
			// Focus starts on the link instead of the first item.
			selectedIndex = -1;
			linkBox = new Region
				(
				this.image.getWidth(),
				this.image.getHeight() - bodyFont.getHeight() - 3,
				screenWidth - this.image.getWidth(),
				bodyFont.getHeight() + 3
				);

			// Shrinks imageItem's clip so it does not paint over the link strip.
			imageHeight -= bodyFont.getHeight() + 3;
		}

		imageOnTop = onTop;
	}

	final void setItems(String[] items)
	{
		setItems(null, items);
	}

	final void setItems(String heading, String[] items)
	{
		this.heading = heading;
		// Text starts after the ">>" marker and 4 px of margin; paint draws it at screenWidth -
		// textWidth.
		this.textWidth = screenWidth
			- bodyFont.measureWidth(">>") - 2 /* margin */ - 2;

		// A link selection made by setImage is kept; any item selection goes back to the first
		// row.
		if (selectedIndex != -1)
		{
			selectedIndex = 0;
		}

		itemCount = items.length;
		this.items = items;
		itemBoxes = new Region[itemCount];
		wrappedLines = null;
		int bodyFontHeight = bodyFont.getHeight();

		for (int i = 0; i < itemCount; ++i)
		{
			itemBoxes[i] = new Region(0, 0, 0, 0);
			itemBoxes[i].width = screenWidth;

			if (bodyFont.measureWidth(items[i]) > textWidth)
			{
				if (wrappedLines == null)
				{
					wrappedLines = new Vector[itemCount];
				}

				wrappedLines[i] = bodyFont.wrapText(items[i], textWidth);

				// Each row gets 8 px of padding: with a 12 px font a 3-line item is 44 px tall and
				// a single-line item is 20 px.
				itemBoxes[i].height = wrappedLines[i].size() * bodyFontHeight + 8;
			}
			else
			{
				itemBoxes[i].height = bodyFontHeight + 8;
			}
		}
	}

	final String getItem(int index)
	{
		// Any index outside items, including -1 for the link, yields an empty string rather than
		// null.
		if (index >= 0 && index < items.length)
		{
			return items[index];
		}

		return "";
	}

	final void setFooter(Item footer)
	{
		footerItem = footer;
	}

	final int getItemCount()
	{
		return itemCount;
	}

	/**
	 * Paints the list and returns yPosition + bottom.
	 */
	final int paint(Graphics g, int yPosition, int bottom)
	{
		int lastYPosition = yPosition;

		if (title != null)
		{
			// draw the title
			g.setColor(backgroundColor);
			g.fillRect(0, lastYPosition, screenWidth, defaultFont.getHeight() + 2);
			defaultFont.drawString(g, title, screenWidth / 2, lastYPosition + 2, Graphics.TOP | Graphics.HCENTER);

			lastYPosition += defaultFont.getHeight() + 2;
			// draw line
			g.setColor(0x00000000);
			g.drawLine(0, lastYPosition, screenWidth, lastYPosition);
		}

		// Every scrolled element subtracts this from its unscrolled y.
		int scroll = scrollOffset;
		int textX = screenWidth - textWidth;

		// With imageOnTop the picture stays fixed above the viewport and only the rows and footer
		// scroll; otherwise the picture lies inside the viewport and scrolls with them.
		if (imageOnTop)
		{
			// paint the picture
			if (image != null)
			{
				g.drawImage(image, 0, lastYPosition, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, lastYPosition, screenWidth, imageHeight);
				// paint the option tied to the picture
				imageItem.paint(g, image.getWidth() + 2, lastYPosition + 3, Graphics.TOP | Graphics.LEFT);
				// Resets the clip to the whole screen, not to the caller's clip, before the link
				// and divider are drawn.
				g.setClip(0, 0, screenWidth, screenHeight);

				if (imageLink != null)
				{
					if (selectedIndex == -1)
					{
						g.setColor(highlightColor);
						g.fillRect(linkBox.x, lastYPosition + linkBox.y, linkBox.width, linkBox.height);
						g.setColor(0x00000000);
						g.drawLine(linkBox.x, lastYPosition + linkBox.y, linkBox.x + linkBox.width, lastYPosition + linkBox.y);
					}

					bodyFont.drawString(g, ">>" + imageLink, linkBox.x + 3, lastYPosition + image.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
					// Stored without scroll, and getLinkTop adds none in this branch because the
					// picture does not move.
					linkY = lastYPosition + linkBox.y;
					linkHeight = linkBox.height;
					linkX = linkBox.x;
					linkWidth = linkBox.width;
				}

				lastYPosition += image.getHeight();

				// draw line
				g.setColor(0x00000000);
				g.drawLine(0, lastYPosition, screenWidth, lastYPosition);
			}

			contentTop = lastYPosition;
			// bottom is a height measured from yPosition, so the viewport runs from below the
			// title and picture down to yPosition + bottom.
			viewHeight = yPosition + bottom - lastYPosition;

			// The caller's clip is saved here so the viewport clip can be undone at the end.
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipWidth = g.getClipWidth();
			int oldClipHeight = g.getClipHeight();

			g.setClip(0, contentTop, screenWidth, viewHeight);

			if (items != null)
			{
				if (heading != null)
				{
					defaultFont.drawString(g, heading, 1, lastYPosition + 2 - scroll, Graphics.TOP | Graphics.LEFT);
					lastYPosition += defaultFont.getHeight() + 2;
				}

				for (int i = 0; i < itemCount; ++i)
				{
					// save the last available box
					Region lastBox = itemBoxes[i];
					itemBoxes[i].x = 0;
					// The unscrolled y is kept so clampScroll and the hit tests can compare it
					// with scrollOffset later.
					itemBoxes[i].y = lastYPosition;

					// paint background
					if (i == selectedIndex)
					{
						g.setColor(highlightColor);
						g.fillRect(0, lastYPosition - scroll, screenWidth, lastBox.height);

						//draw line above and below the box
						g.setColor(0x00000000);
						g.drawLine(0, lastYPosition - scroll, screenWidth, lastYPosition - scroll);
						g.drawLine(0, lastYPosition + lastBox.height - scroll, screenWidth, lastYPosition + lastBox.height - scroll);
					}

					bodyFont.drawString(g, ">>", 2, lastYPosition + 4 - scroll, Graphics.TOP | Graphics.LEFT);

					// paint text
					if (wrappedLines != null && wrappedLines[i] != null)
					{
						bodyFont.drawLines(g, wrappedLines[i], textX, lastYPosition + 4 - scroll, screenHeight, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						bodyFont.drawString(g, items[i], textX, lastYPosition + 4 - scroll, Graphics.TOP | Graphics.LEFT);
					}

					lastYPosition += itemBoxes[i].height ;
				}
			}

			if (footerItem != null)
			{
				// The value returned by paintScrolled is added as the footer's height, so the
				// footer counts toward contentHeight.
				lastYPosition += footerItem.paintScrolled(g, 1, lastYPosition + 3, scroll, Graphics.TOP | Graphics.LEFT);
			}

			// Total unscrolled height of the scrolling part, which scrollDown and canScrollDown
			// compare with viewHeight. Example: contentTop 40 and content ending at 240 give 200.
			contentHeight = lastYPosition - contentTop;

			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}
		else
		{
			contentTop = lastYPosition;
			viewHeight = yPosition + bottom - lastYPosition;

			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipWidth = g.getClipWidth();
			int oldClipHeight = g.getClipHeight();

			g.setClip(0, contentTop, screenWidth, viewHeight);

			if (image != null)
			{
				g.drawImage(image, 0, lastYPosition - scroll, Graphics.TOP | Graphics.LEFT);
				// clipRect intersects with the viewport clip, so imageItem is limited both to the
				// picture band and to the visible area.
				g.clipRect(0, lastYPosition - scroll, screenWidth, imageHeight);
				imageItem.paintScrolled(g, image.getWidth() + 2, lastYPosition + 3, scroll, Graphics.TOP | Graphics.LEFT);

				// Restores the viewport clip and drops the picture-band limit.
				g.setClip(0, contentTop, screenWidth, viewHeight);

				if (imageLink != null)
				{
					if (selectedIndex == -1)
					{
						g.setColor(highlightColor);
						g.fillRect(linkBox.x, lastYPosition + linkBox.y - scroll, linkBox.width, linkBox.height);
						g.setColor(0x00000000);
						g.drawLine(linkBox.x, lastYPosition + linkBox.y - scroll, linkBox.x + linkBox.width, lastYPosition + linkBox.y - scroll);
					}

					bodyFont.drawString(g, ">>" + imageLink, linkBox.x + 3, lastYPosition + image.getHeight() - 1 - scroll, Graphics.BOTTOM | Graphics.LEFT);
					linkY = lastYPosition + linkBox.y;
					linkHeight = linkBox.height;
					linkX = linkBox.x;
					linkWidth = linkBox.width;
				}

				lastYPosition += image.getHeight();

				// draw line
				g.setColor(0x00000000);
				g.drawLine(0, lastYPosition - scroll, screenWidth, lastYPosition - scroll);
			}

			if (items != null)
			{
				if (heading != null)
				{
					defaultFont.drawString(g, heading, 1, lastYPosition + 2 - scroll, Graphics.TOP | Graphics.LEFT);
					lastYPosition += defaultFont.getHeight() + 2;
				}

				for (int i = 0; i < itemCount; ++i)
				{
					// save the last available box
					Region lastBox = itemBoxes[i];
					itemBoxes[i].x = 0;
					itemBoxes[i].y = lastYPosition;

					// paint background
					if (i == selectedIndex)
					{
						g.setColor(highlightColor);
						g.fillRect(0, lastYPosition - scroll, screenWidth, lastBox.height);
						//draw line above and below the box
						g.setColor(0x00000000);
						g.drawLine(0, lastYPosition - scroll, screenWidth, lastYPosition - scroll);
						g.drawLine(0, lastYPosition + lastBox.height - scroll, screenWidth, lastYPosition + lastBox.height - scroll);
					}

					bodyFont.drawString(g, ">>", 2, lastYPosition + 4 - scroll, Graphics.TOP | Graphics.LEFT);

					// paint text
					if (wrappedLines != null && wrappedLines[i] != null)
					{
						bodyFont.drawLines(g, wrappedLines[i], textX, lastYPosition + 4 - scroll, screenHeight, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						bodyFont.drawString(g, items[i], textX, lastYPosition + 4 - scroll, Graphics.TOP | Graphics.LEFT);
					}

					lastYPosition += itemBoxes[i].height ;
				}
			}

			if (footerItem != null)
			{
				lastYPosition += footerItem.paintScrolled(g, 1, lastYPosition + 3, scroll, Graphics.TOP | Graphics.LEFT);
			}

			contentHeight = lastYPosition - contentTop;

			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}

		// Returns the bottom of the space given, whatever height the content needed.
		return yPosition + bottom;
	}


	/** Returns the link's top edge Y coordinate */
	private int getLinkTop()
	{
		if (imageOnTop)
		{
			return linkY;
		}
		else
		{
			return linkY - scrollOffset;
		}
	}

	/** Returns the content's bottom edge Y coordinate */
	private int getContentBottom()
	{
		return contentTop + viewHeight;
	}

	/** Returns i'th item's top edge Y coordinate */
	private int getItemTop(int i)
	{
		return itemBoxes[i].y - scrollOffset;
	}

	/** Returns i'th item's height in pixels (object size) */
	private int getItemHeight(int i)
	{
		return itemBoxes[i].height ;
	}

	final void setSelected(int itemNumber)
	{
		// There is no range check here; clampScroll then scrolls to the new row using box
		// positions from the last paint.
		selectedIndex = itemNumber;
		clampScroll();
	}

	final int getSelected()
	{
		return selectedIndex;
	}

	/**
	 * Handles the up and down keys; always returns -2.
	 */
	final int handleKey(int key, int upKey, int downKey)
	{
		if (key == upKey)
		{
			// if we got no items
			if (items == null)
			{
				scrollUp(); // scroll the content
			}
			else
			{
				moveUp(); // move the selection
			}
		}
		else if (key == downKey)
		{
			// if we got no items
			if (items == null)
			{
				scrollDown(); // scroll the content
			}
			else
			{
				moveDown(); // move the selection
			}
		}

		return -2;
	}

	/**
	 * Returns the index of the selected item if it lies at the coordinates x, y,
	 * otherwise -2.
	 */
	final int getItemAt(int x, int y)
	{
		// A hit counts only when the touched entry is already selected. A first tap, handled
		// through selectAt, selects the entry, and a second tap on it returns its index, with -1
		// meaning the link.
		int firstItem = 0;

		// check for picture link's existence
		if (imageLink != null)
		{
			// make link "selected" for evaluation
			firstItem = -1;
		}

		// Starting at -1 tests the link before any row.
		for (int n = firstItem; n < getItemCount(); ++n)
		{
			if (n == -1)
			{
				// check for picture link first
				if (y >= getLinkTop() && y < getLinkTop() + linkHeight)
				{
					if (x >= linkX && x < linkX + linkWidth)
					{
						if (n == getSelected())
						{
							return n;
						}
					}
				}
			}
			else if (y > contentTop && y < getContentBottom())
			{
				// Rows are tested only strictly below contentTop and above the viewport bottom, so
				// rows scrolled out of view cannot be hit.
				if (y >= getItemTop(n))
				{
					if (y < getItemTop(n) + getItemHeight(n))
					{
						if (n == getSelected())
						{
							return n;
						}
					}
				}
			}
		}

		return -2;
	}

	/** Selects the item at (x, y). */
	final void selectAt(int x, int y)
	{
		// The first region containing the point is selected and the search stops; a point outside
		// every region leaves the selection unchanged.
		int firstItem = 0;

		// check for picture link's existence
		if (imageLink != null)
		{
			// make link "selected" for evaluation
			firstItem = -1;
		}

		for (int n = firstItem; n < getItemCount(); ++n)
		{
			if (n == -1)
			{
				// check for picture link first
				if (y >= getLinkTop() && y < getLinkTop() + linkHeight)
				{
					if (x >= linkX && x < linkX + linkWidth)
					{
						setSelected(n);
						break;
					}
				}
			}
			else if (y > contentTop && y < getContentBottom())
			{
				if (y >= getItemTop(n))
				{
					if (y < getItemTop(n) + getItemHeight(n))
					{
						setSelected(n);
						break;
					}
				}
			}
		}
	}

	/**
	 * Forces the Menu to perform the scroll up action.
	 */
	public final void scrollUp()
	{
		if (scrollOffset > 0)
		{
			// Steps 10 px but never below 0, so an offset of 4 becomes 0.
			scrollOffset -= Math.min(10, scrollOffset);
		}
	}

	/**
	 * Forces the Menu to perform the scroll down action.
	 */
	public final void scrollDown()
	{
		// Steps 10 px while content still extends past the viewport. The last step can pass the
		// exact end: with contentHeight 205 and viewHeight 100 the offset goes from 100 to 110.
		if (scrollOffset < contentHeight - viewHeight)
		{
			scrollOffset += 10;
		}
	}

	/**
	 * Moves the selection up.
	 */
	private void moveUp()
	{
		// Dropping below 0 is left to clampScroll, which turns it into -1 when a link exists and
		// into 0 otherwise.
		selectedIndex--;
		clampScroll();
	}

	/**
	 * Moves the selection down.
	 */
	private void moveDown()
	{
		// Stops at the last item; from the link (-1) the next row is 0.
		if (selectedIndex < itemCount - 1)
		{
			selectedIndex++;
		}

		clampScroll();
	}

	private void clampScroll()
	{
		// Any negative index means the top of the content, so scroll returns to 0 and the
		// selection settles on the link or on the first row.
		if (selectedIndex < 0)
		{
			scrollOffset = 0;

			if (imageLink != null)
			{
				selectedIndex = -1;
			}
			else
			{
				selectedIndex = 0;
			}

			return;
		}

		Region itemBounds = itemBoxes[selectedIndex];

		int lower = itemBounds.y;
		int upper = itemBounds.y + itemBounds.height;

		// Bottom edge of the viewport in screen coordinates.
		int offset = contentTop + viewHeight;

		// Scrolls only as far as needed to show the selected row in full. Example: contentTop 30,
		// viewHeight 100, a row at y 150 with height 20 and offset 0; its bottom 170 passes 130,
		// so the offset becomes 40 and the row spans 110 to 130 on screen.
		if (lower - scrollOffset < contentTop)
		{
			scrollOffset = lower - contentTop;
		}
		else if (upper - scrollOffset > offset)
		{
			scrollOffset = upper - offset;
		}

		// handle falling off the screen edge
		if (scrollOffset < 0)
		{
			scrollOffset = 0;
		}
	}

	/**
	 * Indicates if it is possible for the Menu to scroll up.
	 */
	public final boolean canScrollUp()
	{
		if (scrollOffset == 0)
		{
			// At offset 0 nothing lies above the first selectable entry, which is the link when
			// one exists and row 0 otherwise.
			if ((imageLink != null) ? (selectedIndex == -1) : (selectedIndex == 0))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Indicates if it is possible for the Menu to scroll down.
	 */
	public final boolean canScrollDown()
	{
		boolean result = false;

		// With items, moving down stays possible until the last row is selected; without items it
		// depends on the scroll range that remains.
		if (items != null)
		{
			result = selectedIndex != itemCount - 1;
		}
		else
		{
			result = scrollOffset < contentHeight - viewHeight;
		}

		return result;
	}
}
