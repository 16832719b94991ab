package com.jalnenix.markup;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class CanvasRenderer {

	public static final String PLATFORM = System.getProperty("microedition.platform");
	private static String[] tagNames = {"carousel", "table-menu", "progress-bar", "table", "tr", "thead", "tbody", "tfoot",
			"td", "popup", "waiting-screen", "barrel", "mbarrel", "softbar", "teaser", "va", "scr", "vbox", "hbox",
			"tick", "layer", "mirror"};
	static final String[] STYLE_KEYS = {"s1","s1i","s2","s2i","scl","scli","sop","sopi"};
	private static String[] softkeyNames = {"oe","os","of","ob"};
	private static int[] softkeySlots = {0,0,1,2};

	private static volatile boolean painting;

	private static Image[][] borderImagesUp;
	private static Image[][] altImages;
	static int[][] cellSizes;
	private static int[][] borderCache;
	private static int[] borderOffsetsUp;
	private static int[] borderOffsetsDown;
	private static int[] fontSizes;
	private static int[] borderAlphas;
	private static int[] bgtext2;
	private static Command menuCommand;
	static int mode;
	static ScriptException lastError;
	private static int lowMark = Integer.MAX_VALUE;
	private static int highMark = Integer.MIN_VALUE;
	private static int highMark2 = Integer.MIN_VALUE;
	private static Canvas canvas;
	static Object monitor;
	private static String text;
	private static byte[] rawBytes;
	private static String[] keys;
	private static String[] values;
	static Dispatcher dispatcher;
	static Navigator navigator;
	private static byte[] payload;
	private static String source;

	private static void selectValue(Object[] _menu, String _value){
		int selected = meta(_menu)[5];
		clearSelectionExcept(_menu, selected);
		Object[] items = getItems(_menu);
		int count = childCount(items);
		for (int i = 0; i < count; i++){
			if (getAttribute(getChild(items, i), "va").equals(_value)){
				setChildText(items, i, "t");
				if (selected >= 0) meta(_menu)[5] = i;
				return;
			}
		}
	}

	private static boolean resetSelection(Object[] _menu, boolean _semiFocused){
		if (_semiFocused && !isEnabled(_menu)) return false;
		meta(_menu)[5] = -2;
		if (findSelectedIndex(_menu) == -1) setChildText(getItems(_menu), 0, "t");
		return true;
	}

	private static void moveFocusUp(Object[] _menu){
		synchronized(_menu){
			int index;
			if ((index = findSelectedIndex(_menu)) > 0){
				Object[] items = getItems(_menu);
				setChildText(items, index, "");
				setChildText(items, index-1, "t");
				relayout(_menu);
			}
		}
	}

	private static void moveFocusDown(Object[] _menu){
		synchronized(_menu){
			int index = findSelectedIndex(_menu);
			if (index < childCount(getItems(_menu))-1 && index >= 0){
				Object[] items = getItems(_menu);
				setChildText(items, index, "");
				setChildText(items, index+1, "t");
				relayout(_menu);
			}
		}
	}

	private static String[] getSoftkeyLabels(Object[] _menu){
		String[] labels = new String[3];
		for (int i = 0; i < softkeySlots.length; i++){
			int pos = softkeySlots[i];
			if (labels[pos] == null)
				labels[pos] = getAttribute(_menu, softkeyNames[i]);
		}
		return labels;
	}

	private static void setSoftkeyLabels(Object[] _menu, String[] _labels){
		for (int i = 0; _labels != null && i < _labels.length; i++){
			setItemText(_menu, i, _labels[i]);
		}
	}

	static boolean hasItems(Object[] _element){
		if (isWrapped(_element)){
			ElementBehavior bw = (ElementBehavior)_element[4];
			for (int i = 0; i < 3; i++)
				if (bw.getText(i) != null) return true;
			return false;
		}
		switch(getKind(_element)){
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 23:
			case 24:
				Object[] items = (Object[])_element[3];
				if (items != null){
					for (int i = 0; i < items.length; i++){
						if (items[i] != null) return true;
					}
				}
				return false;
			default:
				return false;
		}
	}

	static String getItemText(Object[] _element, int _id){
		if (isWrapped(_element)) return ((ElementBehavior)_element[4]).getText(_id);
		switch(getKind(_element)){
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 19:
			case 23:
			case 24:
				Object[] items = (Object[])_element[3];
				if (items != null){
					return (String)items[_id];
				}
				return null;
			default:
				return null;
		}
	}

	static void setItemText(Object[] _element, int _id, String _text){
		if (isWrapped(_element)){
			((ElementBehavior)_element[4]).setText(_id, _text);
			return;
		}
		Object[] items = (Object[])_element[3];
		if (items == null) items = new Object[3];
		items[_id] = _text;
		_element[3] = items;
	}

	private static void fireItemChanged(Object[] _menu){
		ChangeListener listener = getChangeListener(_menu);
		if (listener != null && listener.active){
			listener.onChange(getItemText(_menu, 1));
		}
	}

	private static Object[] createList(int _type){
		Object[] element = newElement(6, 5);
		setKind(element, 16);
		setVariant(element, _type);
		meta(element)[5] = -1;
		getItemText(element, 0);
		return element;
	}

	private static void replaceItems(Object[] _menu, Object[] _source){
		painting = true;
		try{
			Object[] items = getItems(_menu);
			if (items == null) items = createElement("l");
			_menu[4] = items;
			int selected = findSelectedIndex(_menu);
			boolean replace = getBooleanAttribute(_source, "repl", true);
			if (replace){
				items[0] = null;
				items[3] = "";
			}
			int count = childCount(_source);
			for (int i = 0; i < count; i++){
				Object[] child = getChild(_source, i);
				if (!hasAttribute(child, "te")) setAttribute(child, "te", "");
				addChild(items, child);
			}
			meta(_menu)[4] = 0;
			updateLayout(_menu, false);
			if (childCount(getItems(_menu)) > 0){
				int current = meta(_menu)[5];
				if (current == -1 && selected == -1){
					setChildText(items, 0, "t");
				} else if (replace && current != -1){
					meta(_menu)[5] = 0;
					setChildText(items, 0, "t");
					scrollIntoView(_menu, meta(_menu)[1], meta(_menu)[2], meta(_menu)[3],
							meta(_menu)[4] / childCount(getItems(_menu)), true);
				}
			}
		} finally {
			painting = false;
		}
	}

	private static void selectValueAndRelayout(Object[] _menu, String _value){
		int selected = meta(_menu)[5];
		clearSelectionExcept(_menu, selected);
		Object[] items = getItems(_menu);
		int count = childCount(items);
		for (int i = 0; i < count; i++){
			if (getAttribute(getChild(items, i), "va").equals(_value)){
				setChildText(items, i, "t");
				if (selected >= 0) meta(_menu)[5] = i;
				relayout(_menu);
				return;
			}
		}
	}

	private static boolean layoutItem(Object[] _item, int _pos, int _length){
		int count;
		if ((count = childCount(getItems(_item))) == 0) return false;
		int itemHeight = meta(_item)[4] / count;
		return makeVisible(_item, meta(_item)[1], meta(_item)[2] + itemHeight * _pos, meta(_item)[3], itemHeight);
	}

	private static void clearSelectionExcept(Object[] _menu, int _except){
		Object[] items = getItems(_menu);
		int count = childCount(getItems(_menu));
		for (int i = 0; i < count; i++){
			if (i != _except) setChildText(items, i, "");
		}
	}

	private static int findSelectedIndex(Object[] _menu){
		Object[] items = getItems(_menu);
		for (int i = 0, length = childCount(getItems(_menu)); i < length; i++){
			if ("t".equals(getChildText(items, i))) return i;
		}
		return -1;
	}

	private static Object[] getItems(Object[] _formOrLayer){
		return (Object[])_formOrLayer[4];
	}

	static int classifyStyle(String _style){
		return _style == null || _style.length() == 0?0:(
			_style.charAt(0) == 'c' || _style.charAt(0) == 'm'?1:(_style.charAt(0) == 'b' || _style.charAt(0) == 'r'?2:0));
	}

	private static boolean layoutChild(Object[] _host, int _id, boolean _render){
		Object[] el = (Object[])((Vector)_host[3]).elementAt(_id);
		Vector items = (Vector)_host[4];
		int left = meta(_host)[1] + meta(el)[2];
		int top = meta(_host)[2] + meta(el)[3];
		Object[] run = (Object[])items.elementAt(meta(el)[4]);
		int start = meta(el)[0];
		int length = meta(el)[1] - start;
		return scrollIntoView(_host, left, top, ((TextFont)run[0]).substringWidth((String)run[1], start, length),
				fontHeightOf((Object[])items.elementAt(meta(el)[4])), _render);
	}

	private static boolean clipItem(Object[] _menu, int _pos){
		Object[] el = (Object[])((Vector)_menu[5]).elementAt(_pos<<1);
		return makeVisible(_menu,
				meta(_menu)[1]+meta(el)[2], meta(_menu)[2]+meta(el)[3],
				meta(el)[5]-meta(el)[2], meta(el)[4]-meta(el)[3]);
	}

	private static void paintItem(Object[] _menu, int _pos){
		Object[] el = (Object[])((Vector)_menu[5]).elementAt(_pos<<1);
		repaintArea(_menu, meta(_menu)[1]+meta(el)[2], meta(_menu)[2]+meta(el)[3],
				meta(el)[5]-meta(el)[2], meta(el)[4]-meta(el)[3]);
	}

	// Breaks the text runs into line segments fitting into _width
	private static void wrapText(Object[] _cache, int _dx0, int _dy0, int _width, int _minHeight){
		synchronized(_cache){
			meta(_cache)[1] = _dx0;
			meta(_cache)[2] = _dy0;
			if (meta(_cache)[3] == _width) return;
			meta(_cache)[3] = _width;
			((Vector)_cache[3]).removeAllElements();
			int rowWidth = 0;
			int rowHeight = 0;
			int beginIndex = 0;
			int wordWidth = 0;
			int splitPos = 0;
			int dx = _dx0;
			int dy = _dy0;
			int rowStart = 0;
			int size = ((Vector)_cache[4]).size();
			for (int i = 1; i < size; i++){
				Object[] run = (Object[])((Vector)_cache[4]).elementAt(i);
				int runStartWidth = rowWidth;
				TextFont font = (TextFont)run[0];
				int fontHeight = font.getHeight();
				String text0 = (String)run[1];
				int spaceWidth = font.charWidth(' ');
				if (rowHeight < fontHeight) rowHeight = fontHeight;
				int length = text0.length();
				for (int j = 0; j < length; j++){
					char currSymb = text0.charAt(j);
					int cw = font.charWidth(currSymb);
					if (currSymb != '\n' && rowWidth + cw <= _width){
						if (currSymb == ' '){
							splitPos = j + 1;
							wordWidth = 0;
						} else {
							wordWidth += cw;
						}
						rowWidth += cw;
					} else {
						int endIndex;
						if (currSymb == '\n'){
							endIndex = j;
							splitPos = j + 1;
							wordWidth = -cw;
						} else if (beginIndex == splitPos && dx == _dx0){
							// single word wider than the row
							endIndex = j;
							splitPos = j;
							wordWidth = 0;
						} else {
							endIndex = splitPos;
							rowWidth -= wordWidth;
						}
						while (endIndex > beginIndex && text0.charAt(endIndex - 1) == ' '){
							endIndex--;
							rowWidth -= spaceWidth;
						}
						if (beginIndex < endIndex)
							((Vector)_cache[3]).addElement(newRecordOf5(i, beginIndex, endIndex, dx - _dx0, dy - _dy0));
						meta(run)[0] = ((Vector)_cache[3]).size();
						applyPadding(_cache, rowStart, ((Vector)_cache[3]).size(), rowWidth, rowHeight);
						rowStart = ((Vector)_cache[3]).size();
						dx = _dx0;
						dy += rowHeight;
						rowWidth = wordWidth + cw;
						rowHeight = fontHeight;
						beginIndex = splitPos;
						runStartWidth = 0;
					}
				}
				if (beginIndex < text0.length()){
					((Vector)_cache[3]).addElement(newRecordOf5(i, beginIndex, text0.length(), dx - _dx0, dy - _dy0));
					meta(run)[0] = ((Vector)_cache[3]).size();
				} else {
					rowHeight = 0;
				}
				dx += rowWidth - runStartWidth;
				beginIndex = 0;
				splitPos = 0;
				wordWidth = 0;
			}
			applyPadding(_cache, rowStart, ((Vector)_cache[3]).size(), rowWidth, rowHeight);
			meta(_cache)[4] = Math.max(_minHeight, dy - _dy0 + rowHeight);
		}
	}

	// Shifts the segments of one row according to the horizontal and vertical alignment
	private static void applyPadding(Object[] _cache, int _start, int _end, int _rowWidth, int _rowHeight){
		int alignX = meta(_cache)[6];
		int alignY = meta(_cache)[7];
		if (alignX == 0 && alignY == 0) return;
		int offsetX = (meta(_cache)[3] - _rowWidth) * alignX / 2;
		for (; _start < _end; _start++){
			Object[] segment = (Object[])((Vector)_cache[3]).elementAt(_start);
			int offsetY = (_rowHeight - fontHeightOf((Object[])((Vector)_cache[4]).elementAt(meta(segment)[4]))) * alignY / 2;
			meta(segment)[2] += offsetX;
			meta(segment)[3] += offsetY;
		}
	}

	private static void addTextItem(Object[] _cache, TextFont _font, int _color, String _text){
		synchronized(_cache){
			((Vector)_cache[4]).addElement(newTextRun(_font, _color, _text));
		}
	}

	private static boolean hasChildren(Object[] _component){
		Vector children = (Vector)_component[5];
		return children != null && children.size() > 0;
	}

	static Object[] createContainer(boolean _vertical){
		Object[] element = newElement(6, 3);
		setKind(element, _vertical ? 20 : 21);
		meta(element)[5] = -1;
		return element;
	}

	static Object[] createBox(int _w, int _h){
		if (_w == 0 && _h == 0) return null;

		Object[] box = newElement(6, 3);
		setKind(box, 22);
		meta(box)[5] = -1;
		meta(box)[3] = _w;
		meta(box)[4] = _h;
		return box;
	}

	private static Image loadImageSized(String _src, int _w, int _h) {
		if ("".equals(_src)) return null;
		Image image = ImageUtil.loadImage(_src);
		if (image == null) return null;
		return ImageUtil.scale(image, _w, _h);
	}

	private static Image loadImagePercent(String _src, int _percent) {
		if ("".equals(_src)) return null;
		Image image = ImageUtil.loadImage(_src);
		if (image == null) return null;
		int w = image.getWidth();
		int h = image.getHeight();

		if (_percent != 100 && _percent != 0) {
			w = w * _percent / 100;
			h = h * _percent / 100;
		}
		return ImageUtil.scale(image, w, h);
	}

	private static Object[] createMenu(String[] _source, boolean _vert, String _method, Image _image){
		Object[] menu = newElement(10, 7);
		meta(menu)[3] = Integer.MIN_VALUE;
		meta(menu)[4] = Integer.MIN_VALUE;
		setKind(menu, _vert ? 13 : 23);
		meta(menu)[5] = -1;
		setSoftkeyLabels(menu, _source);
		menu[4] = _method;
		menu[5] = _image; //image
		setScrollX(menu, -1);
		setScrollY(menu, -1);
		return menu;
	}

	static Object[] createMenuWithImage(String[] _source, boolean _vert, String _src){
		Image btnImage = loadImagePercent(_src, 100);
		Object[] menu = createMenu(_source, _vert, _src, btnImage);
		return menu;
	}

	static int getColumns(Object[] _menu){
		return meta(_menu)[6];
	}

	static int getRows(Object[] _menu){
		return meta(_menu)[7];
	}

	private static void setScrollX(Object[] _menu, int _columns){
		meta(_menu)[8] = _columns;
	}

	private static void setScrollY(Object[] _menu, int _rows){
		meta(_menu)[9] = _rows;
	}

	static Image getImage(Object[] _menu){
		return (Image) _menu[5];
	}

	static void setImage(Object[] _menu, Image _image){
		_menu[5] = _image;
	}

	static int[] renderPixels(Object[] _br, GraphicsContext _registerContext){
		int w = meta(_br)[3];
		int h = meta(_br)[4];
		int[] res = new int[w*h];
		if (getKind(_br) == 13) {
			Image image = (Image)_br[5];
			image.getRGB(res, 0, w, 0, 0, w, h);
		}else{
			int currX0 = meta(_br)[1];
			int currY0 = meta(_br)[2];
			int cellWidth = meta(_br)[3];
			int cellHeight = meta(_br)[4];
			if (_registerContext != null){
				_registerContext.getRGB(res, 0, w, currX0, currY0, w, h);
			}
			GraphicsContext g = GraphicsContext.create(cellWidth, cellHeight);
			g.translate(-currX0, -currY0);
			g.drawRGB(res, 0, w, currX0, currY0, w, h, true);
			paintContent(_br, g);
			g.translate(currX0, currY0);
			g.getRGB(res, 0, w, 0, 0, w, h);
		}
		return res;
	}

	private static void initCaches(){
		borderImagesUp = new Image[64][];
		altImages = new Image[64][];
		cellSizes = new int[64][];
		borderCache = new int[64][];
		borderOffsetsUp = new int[64];
		borderOffsetsDown = new int[64];
		fontSizes = new int[64];
		borderAlphas = new int[64];
		borderImagesUp[0] = altImages[0] = new Image[6];
		cellSizes[0] = borderCache[0] = new int[12];
		for (int i = 1; i < 64; i++){
			altImages[i] = borderImagesUp[i] = borderImagesUp[0];
			cellSizes[i] = borderCache[i] = cellSizes[0];
			borderOffsetsUp[i] = 16711935;
			borderOffsetsDown[i] = 65535;
		}
	}

	private static Image[] splitBorders(Image _source, int[] _insets, boolean _withCenter){
		if (_source == null) return new Image[6];
		int width1 = _source.getWidth();
		int height1 = _source.getHeight();
		Image center = null;
		if (_withCenter){
			center = tileImage(32, false, tileImage(32, true, cropImage(_source, _insets[0], _insets[1],
					width1 - _insets[0] - _insets[2], height1 - _insets[1] - _insets[3])));
		}
		Image[] res = new Image[6];
		res[0] = _source;
		res[1] = tileImage(32, false, cropImage(_source, _insets[0] + _insets[4], 0,
				width1 - _insets[0] - _insets[4] - _insets[6] - _insets[2], _insets[1]));
		res[2] = tileImage(32, true, cropImage(_source, 0, _insets[1] + _insets[5],
				_insets[0], height1 - _insets[1] - _insets[5] - _insets[9] - _insets[3]));
		res[3] = tileImage(32, true, cropImage(_source, width1 - _insets[2], _insets[1] + _insets[7],
				_insets[2], height1 - _insets[1] - _insets[7] - _insets[11] - _insets[3]));
		res[4] = tileImage(32, false, cropImage(_source, _insets[0] + _insets[8], height1 - _insets[3],
				width1 - _insets[0] - _insets[4] - _insets[6] - _insets[2], _insets[3]));
		res[5] = center;
		return res;
	}

	private static int[] parseIntList(String _src, int _maxValues, int _maxValue) {
		int[] res = new int[_maxValues];
		int pos = 0;
		String[] strs = new String[2];
		while (_src != null && pos != _maxValues){
			strs = ScriptException.split(_src, ',');
			try{
				int value;
				if ((value = Integer.parseInt(strs[0])) > _maxValue && _maxValue != -1)
					throw new ScriptException(1, "Maximum value ("+_maxValue+") is exceeded : "+strs[0]);
				res[pos++] = value;
			} catch (NumberFormatException nfe){
				throw new ScriptException(1, "Invalid Number Format for value : "+strs[0]);
			}
			_src = strs[1];
		}
		if (strs[1] != null && strs[1].length() > 0) throw new ScriptException(1, "Invalid Number Format for value : "+strs[0]+","+strs[1]);
		return res;
	}

	private static Image cropImage(Image _source, int _x, int _y, int _w, int _h){
		if (_source != null && _w > 0 && _h > 0){
			int width = _source.getWidth();
			int height = _source.getHeight();
			if (_x >= 0 && _y >= 0 && _x + _w <= width && _y + _h <= height){
				if (_w == _source.getWidth() && _h == _source.getHeight()) return _source;
				return Image.createImage(_source, _x, _y, _w, _h, 0);
			}
			return null;
		}
		return null;
	}

	// Repeats a short border image until its side reaches 32 pixels
	private static Image tileImage(int _minSize, boolean _vertical, Image _source){
		if (_source == null) return null;
		int w = _source.getWidth();
		int h = _source.getHeight();
		if (_vertical && h >= 32 || !_vertical && w >= 32) return _source;
		int w2 = _vertical ? w : (32 / w + 1) * w;
		int h2 = _vertical ? (32 / h + 1) * h : h;
		int[] rgbTarget = new int[w2*h2];
		int[] rgb = new int[w*h];
		_source.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int y = 0; y < h2; y += h){
			for (int x = 0; x < w2; x += w){
				int target = y * w2;
				int src = 0;
				for (int y2 = 0; y2 < h; y2++){
					for (int x2 = 0; x2 < w; x2++){
						rgbTarget[x2 + x + target] = rgb[x2 + src];
					}
					target += w2;
					src += w;
				}
			}
		}
		Image border = Image.createRGBImage(rgbTarget, w2, h2, true);
		System.gc();
		return border;
	}
}
