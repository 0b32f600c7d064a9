/*
 * Models one book entry parsed from JSON, either in a short form with just id, title, chapter
 * count and reciter, or in a detail form that also reads price, category, cover, flags and the
 * nested volumes. parserItem fills the instance it is called on and returns it, or null when no
 * book_id was found, so each item needs a fresh SinaBook. An entry with isBook false carries only
 * a title and stands for a header row rather than a book.
 */
package cn.com.galvevio.audiobooks.client;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SinaBook {
	
	/**
	 * Stays true for parsed books; only the two-argument constructor or setBook can clear it.
	 */
	private boolean isBook = true;	//当有icon时，该字段默认为false
	private String book_id = null;
	private String title = null;
	private int chapter_amount = 0;		//章节数量
	private String reciter_name = null;
	private String url = null;
	private String intro = null;
	private String cate_id = null;
	private String cate_name = null;
	private int word_count = 0;	//字数	
	private String status = null;
	private String penname = null;	//作者名字
	
	private boolean is_vip = false;
	/**
	 * Holds the price in currency units after parsing, since the JSON gives it in cents.
	 */
	private double singleprice = 0.0;
	private String uid = null;
	
	private boolean is_publish = false;
	private String updatetime = null;
	private String lastupdatechaterid = null;
	private String lastupdatechater = null;
	private String cover = null;
	private String tiny85 = null;
	
	/**
	 * Stays null unless a detail parse finds a volumes array.
	 */
	private List<BookVolume> volumeList = null;
	
	public enum BookType {Simple, Detail};
	
	public SinaBook() {
		
	}
	
	public SinaBook(boolean isBook, String title) {
		this.isBook = isBook;
		this.title = title;
	}
	
	/**
	 * Shared by both parse forms; missing strings become null and a missing chapter_amount becomes
	 * 0.
	 */
	private void initMainInfo(JSONObject jsonObj) {
		if (jsonObj != null) {
			this.setBook_id(jsonObj.optString("book_id", null));
			this.setTitle(jsonObj.optString("title", null));
			this.setChapter_amount(jsonObj.optInt("chapter_amount"));
			this.setReciter_name(jsonObj.optString("reciter_name", null));
		}
	}
	
	/**
	 * A null bookType is treated as Simple; the chosen parser decides between returning this or
	 * null.
	 */
	public SinaBook parserItem(JSONObject jsonObj, BookType bookType) {
		if (bookType == null) {
			bookType = BookType.Simple;
		}
		SinaBook currBook = null;
		if (bookType == BookType.Simple) {
			currBook = parserSimpleBook(jsonObj);
		} else if (bookType == BookType.Detail) {
			currBook = parserBookInfo(jsonObj);
		}
		return currBook;
	}
	
	/**
	 * Even when null is returned, the main fields were already written to this instance.
	 */
	private SinaBook parserSimpleBook(JSONObject jsonObj) {
		if (jsonObj != null) {
			this.initMainInfo(jsonObj);
			if (this.getBook_id() != null) {
				return this;
			}
		}
		return null;
	}
	
	/**
	 * Fields are written before the book_id check, so a null result may still leave this instance
	 * partly filled.
	 */
	private SinaBook parserBookInfo(JSONObject jsonObj) {
		if (jsonObj != null) {
			this.initMainInfo(jsonObj);	
			
			this.setUrl(jsonObj.optString("url", null));
			this.setIntro(jsonObj.optString("intro", null));
			this.setCate_id(jsonObj.optString("cate_id", null));
			this.setCate_name(jsonObj.optString("cate_name", null));
			this.setWord_count(jsonObj.optInt("word_count", 0));
			this.setStatus(jsonObj.optString("status", null));
			this.setPenname(jsonObj.optString("penname", null));
			
			// True only for Y in either case; a missing value or any other text, such as N or yes,
			// gives false.
			this.setIs_vip(YN.Y.name().equalsIgnoreCase(jsonObj.optString("is_vip", null)));
			this.setSinglePriceByCents(jsonObj.optDouble("singleprice", 0.0));		
			this.setUid(jsonObj.optString("uid", null));
			
			this.setIs_publish(YN.Y.name().equalsIgnoreCase(jsonObj.optString("is_publish", null)));
			this.setUpdatetime(jsonObj.optString("updatetime", null));
			this.setLastupdatechaterid(jsonObj.optString("lastupdatechaterid", null));
			this.setLastupdatechater(jsonObj.optString("lastupdatechater", null));
			this.setCover(jsonObj.optString("cover", null));
			this.setTiny85(jsonObj.optString("tiny85", null));
			
			// Volumes are parsed after initMainInfo because each volume copies this book's id and
			// title into its chapters; moving this line earlier would pass nulls.
			this.setVolumeList(jsonObj.optJSONArray("volumes"));
			
			if (this.getBook_id() != null) {
				return this;
			}
		}	
		return null;
	}
	
	public void setBoolean(boolean key, String value) {
		key = false;
		if (value != null) {
			if (value.equalsIgnoreCase(YN.Y.name())) {
				key = true;
			} else {
				key = false;
			}
		}
	}
	
	/**
	 * Converts cents to units by dividing by 100, e.g. 150 becomes 1.5; the double division keeps
	 * the fraction.
	 */
	private void setSinglePriceByCents(double fen) {
		this.singleprice = fen / 100;
	}
	
	/**
	 * Volumes that fail to parse, such as ones without a chapters array, are left out; a volumes
	 * array with none valid yields an empty list.
	 */
	private void setVolumeList(JSONArray jsonArray) {
		if (jsonArray != null) {
			volumeList = new ArrayList<BookVolume>();
			for (int i = 0; i < jsonArray.length(); i++) {
				BookVolume volume = new BookVolume().parserItem(jsonArray.optJSONObject(i),
						this.getBook_id(), this.getTitle());
				if (volume != null) {
					volumeList.add(volume);
				}
			}
		}
	}

	public boolean isBook() {
		return isBook;
	}

	public void setBook(boolean isBook) {
		this.isBook = isBook;
	}

	public String getBook_id() {
		return book_id;
	}

	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getChapter_amount() {
		return chapter_amount;
	}

	public void setChapter_amount(int chapter_amount) {
		this.chapter_amount = chapter_amount;
	}

	public String getReciter_name() {
		// Blank or all-space names read as null, so "  " returns null while " A " is returned
		// untrimmed.
		if (reciter_name == null || reciter_name.trim().equalsIgnoreCase("")) {
			return null;
		}
		return reciter_name;
	}

	public void setReciter_name(String reciter_name) {
		this.reciter_name = reciter_name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getCate_id() {
		return cate_id;
	}

	public void setCate_id(String cate_id) {
		this.cate_id = cate_id;
	}

	public String getCate_name() {
		return cate_name;
	}

	public void setCate_name(String cate_name) {
		this.cate_name = cate_name;
	}

	public int getWord_count() {
		return word_count;
	}

	public void setWord_count(int word_count) {
		this.word_count = word_count;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPenname() {
		return penname;
	}

	public void setPenname(String penname) {
		this.penname = penname;
	}

	public boolean isIs_vip() {
		return is_vip;
	}

	public void setIs_vip(boolean is_vip) {
		this.is_vip = is_vip;
	}

	public double getSingleprice() {
		return singleprice;
	}

	/**
	 * Takes the price in already converted units; unlike the parse path it does not divide by 100.
	 */
	public void setSingleprice(double singleprice) {
		this.singleprice = singleprice;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public boolean isIs_publish() {
		return is_publish;
	}

	public void setIs_publish(boolean is_publish) {
		this.is_publish = is_publish;
	}

	public String getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}

	public String getLastupdatechaterid() {
		return lastupdatechaterid;
	}

	public void setLastupdatechaterid(String lastupdatechaterid) {
		this.lastupdatechaterid = lastupdatechaterid;
	}

	public String getLastupdatechater() {
		return lastupdatechater;
	}

	public void setLastupdatechater(String lastupdatechater) {
		this.lastupdatechater = lastupdatechater;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getTiny85() {
		return tiny85;
	}

	public void setTiny85(String tiny85) {
		this.tiny85 = tiny85;
	}

	public List<BookVolume> getVolumeList() {
		return volumeList;
	}

	public void setVolumeList(List<BookVolume> volumeList) {
		this.volumeList = volumeList;
	}
}
