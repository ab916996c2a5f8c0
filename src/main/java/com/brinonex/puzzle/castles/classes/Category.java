package com.brinonex.puzzle.castles.classes;

/**
 * A tile of the game-type screen: its drawable and its number (a country, or 100 camera, 101 gallery).
 */
public class Category {
	public int image;
	public int num;
	
	public Category(int image, int num) {
		this.image = image;
		this.num = num;
	}
}
