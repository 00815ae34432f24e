/*
 * Holds a title and a content string, shown as one row by Dialog_ProfileAdapter.
 */
package com.jaldetor;

public class Dialog_ProfileRow
{
	private String title_, content_;
	
	public void setTitle(String title)
	{
		this.title_ = title;
	}
	public String getTitle()
	{
		return (this.title_);
	}
	public void setContent(String content)
	{
		this.content_ = content;
	}
	public String getContent()
	{
		return (this.content_);
	}
}
