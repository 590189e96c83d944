package com.first.tailgate.utils;

import com.first.tailgate.models.MainFeedItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * RSS XML parser class.
 * Parses news and video feeds
 */
public class RSSHandler extends DefaultHandler {

    // objects holding a single data item and data array
    private MainFeedItem mData;
    /**
     * Holds only finished items, in document order; an item is added when its closing item tag is
     * seen.
     */
    private ArrayList<MainFeedItem> mDataArray;

    // Flags indicating what we're currently working with
    private boolean mIsInItem;
    private boolean mIsInTitle;
    private boolean mIsInDescription;
    private boolean mIsInContent;
    private boolean mIsInLink;

    // these Strings collect element text that may arrive in several chunks
    private String mBuildingTitleString;
    private String mBuildingDescriptionString;
    private String mBuildingContentString;
    private String mBuildingLinkString;

    public MainFeedItem getData() {
        return mData;
    }

    /**
     * Return an array of parsed data items.
     * @param itemCount Amount of {@link MainFeedItem} in the output array
     * @return Output ArrayList of {@link MainFeedItem}
     */
    public ArrayList<MainFeedItem> getDataArray(int itemCount) {
        ArrayList<MainFeedItem> output = new ArrayList<>();
        // 0 means no limit and returns the handler's own list rather than a copy. A larger count
        // is capped at the parsed size, e.g. 10 requested of 4 parsed gives 4.
        if (itemCount != 0) { // an actual value is set
            if (itemCount > mDataArray.size()) { // list is too small
                itemCount = mDataArray.size();
            }
            for (int i = 0; i < itemCount; i++) { // only add as many items as we need
                output.add(mDataArray.get(i));
            }
        } else {
            output = mDataArray;
        }
        return output;
    }

    @Override
    public void startDocument() throws SAXException {
        // Both are recreated per document, so items from an earlier parse do not carry over.
        mData = new MainFeedItem();
        mDataArray = new ArrayList<>();
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(final String nsURI, final String localName, final String qName, final Attributes attributes) throws SAXException {
        // check if we have reached an item
        if (localName.equals("item")) {
            mIsInItem = true;
        }

        // Image and thumbnail come from the url attribute and are taken only inside an item. The
        // prefixed qName is compared, so the feed must use the media: prefix.
        if (qName.equals("media:content") && mIsInItem){ // we have parsed a source of an image
            mData.imageLink = attributes.getValue("url");
        }
        // This flag may be set outside an item too, but characters ignores text unless mIsInItem
        // is set, so channel-level text is never collected.
        if (localName.equals("title")) {
            mIsInTitle = true;
        }
        if (qName.equals("media:thumbnail") && mIsInItem){ // we have parsed a source of an image
            mData.thumbnailLink = attributes.getValue("url");
        }
        if (qName.equals("content:encoded")) {
            mIsInContent = true;
        }
        if (localName.equals("description")) {
            mIsInDescription = true;
        }
        if (localName.equals("link")) {
            mIsInLink = true;
        }

    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        if (localName.equals("description")) {
            // Each closing element copies its buffer onto the current item and clears it for the
            // next element; if one item has two such elements, the later one wins.
            mData.description = mBuildingDescriptionString == null ? null : mBuildingDescriptionString.trim();
            mBuildingDescriptionString = null;
            mIsInDescription = false;
        }
        if (qName.equals("content:encoded")) {
            mData.content = mBuildingContentString == null ? null : mBuildingContentString.trim();
            mBuildingContentString = null;
            mIsInContent = false;
        }
        if (localName.equals("link")) {
            mData.link = mBuildingLinkString == null ? null : mBuildingLinkString.trim();
            mBuildingLinkString = null;
            mIsInLink = false;
        }
        if (localName.equals("title")) {
            mData.title = mBuildingTitleString == null ? null : mBuildingTitleString.trim();
            mBuildingTitleString = null;
            mIsInTitle = false;
        }
        if (localName.equals("item")) {
            mIsInItem = false;
            // A fresh item is started at once, so later fields never write into an item already in
            // the list.
            mDataArray.add(mData);
            mData = new MainFeedItem();
        }
    }

    /**
     * Receives character data of the current element. The text of one element
     * may be delivered in several chunks, so each chunk is appended to the
     * string built for the element that is currently open inside an item.
     * 
     * @param ch
     *            characters of the chunk.
     * 
     * @param start
     *            is the 0-based start position in the array.
     * 
     * @param length
     *            is the length of the returned data.
     */

    @Override
    public void characters(final char[] ch, final int start, final int length) {
        String theString = new String(ch, start, length); // trimmed once the element ends
        if (mIsInItem) {
            if (mIsInTitle) { // make sure we are in the title
                if (mBuildingTitleString == null){ // first chunk of the title
                    mBuildingTitleString = theString;
                } else{ // further chunks are appended
                    mBuildingTitleString = mBuildingTitleString + theString;
                }
            }
            if (mIsInDescription) {
                if (mBuildingDescriptionString == null){
                    mBuildingDescriptionString = theString;
                } else{
                    mBuildingDescriptionString = mBuildingDescriptionString + theString;
                }
            }
            if (mIsInContent) {
                if (mBuildingContentString == null){
                    mBuildingContentString = theString;
                } else{
                    mBuildingContentString = mBuildingContentString + theString;
                }
            }
            if (mIsInLink) {
                if (mBuildingLinkString == null){
                    mBuildingLinkString = theString;
                } else{
                    mBuildingLinkString = mBuildingLinkString + theString;
                }
            }
        }
    }
}
