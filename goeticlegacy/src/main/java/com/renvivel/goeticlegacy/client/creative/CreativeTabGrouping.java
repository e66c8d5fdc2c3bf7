package com.renvivel.goeticlegacy.client.creative;

import java.util.ArrayList;
import java.util.List;

public final class CreativeTabGrouping {
	private CreativeTabGrouping(){}
	// Groups the three tabs as echoes, ruins, main at the first one's position, shifted back so all three share one five-slot row.
	public static <T> List<T> adjacent(List<T> sorted,T main,T ruins,T echoes){
		// Returns the input list itself when a tab is missing or two tabs coincide; otherwise it
		// returns a new list.
		if(!sorted.contains(main)||!sorted.contains(ruins)||!sorted.contains(echoes)) return sorted;
		if(main.equals(ruins)||main.equals(echoes)||ruins.equals(echoes)) return sorted;
		var anchor=Math.min(sorted.indexOf(main),Math.min(sorted.indexOf(ruins),sorted.indexOf(echoes)));
		var insertion=0;
		for(var i=0;i<anchor;i++){
			var entry=sorted.get(i);
			if(!entry.equals(main)&&!entry.equals(ruins)&&!entry.equals(echoes)) insertion++;
		}
		// Keep the start at row position 2 or less so the three tabs fit in one row. Example:
		// eight tabs before gives 8%5=3, moved back to 7, filling slots 7 to 9.
		if(insertion%5>2) insertion-=insertion%5-2;
		var copy=new ArrayList<>(sorted);
		copy.remove(main);
		copy.remove(ruins);
		copy.remove(echoes);
		copy.add(insertion,echoes);
		copy.add(insertion+1,ruins);
		copy.add(insertion+2,main);
		return copy;
	}
	// Places the auxiliary tab right after the anchor, moving the pair back one slot so it is not split across a five-slot row.
	public static <T> List<T> adjacent(List<T> sorted,T anchor,T auxiliary){
		var anchorIndex=sorted.indexOf(anchor);
		if(anchorIndex<0||!sorted.contains(auxiliary)||anchor.equals(auxiliary)) return sorted;
		var visibleBefore=0;
		for(var i=0;i<anchorIndex;i++) if(!sorted.get(i).equals(auxiliary)) visibleBefore++;
		var copy=new ArrayList<>(sorted);
		copy.remove(anchor);
		copy.remove(auxiliary);
		// Example: with four tabs before the anchor, the pair lands in slots 3 and 4 rather than 4
		// and 5.
		if(visibleBefore%5==4) visibleBefore--;
		copy.add(visibleBefore,anchor);
		copy.add(visibleBefore+1,auxiliary);
		return copy;
	}
}
