package com.brinonex.puzzle.castles.classes;

/**
 * A picture of the select screen: the asset names of its thumbnail and of the full image.
 */
public class Puzzle {
	public String preview;
	public String image;
	
	public Puzzle(String preview, String image) {
		this.preview = preview;
		this.image = image;
	}
}
