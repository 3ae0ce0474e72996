/*
 * Builds a small SLOG-2 file, foo.slog2, from synthetic data. For nine steps across sixteen
 * timelines it adds a state carrying an info buffer and an arrow to the next timeline. It then
 * flushes the tree and writes the category map and the line ID map before closing the output.
 */
package edu.garvodor.hcs.ppw.exports;

import base.drawable.Category;
import base.drawable.ColorAlpha;
import base.drawable.Coord;
import base.drawable.Primitive;
import base.drawable.Topology;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;

import logformat.slog2.CategoryMap;
import logformat.slog2.LineIDMapList;
import logformat.slog2.output.OutputLog;
import logformat.slog2.output.TreeTrunk;

public class SLOG2Test {
    public static void main(String [] args) throws IOException {
        String outFile = "foo.slog2";

        System.out.println("Writing " + outFile + "...");
        CategoryMap catmap = new CategoryMap();
        HashMap shadowMap = new HashMap();
        
        LineIDMapList lineIDs = new LineIDMapList();
        OutputLog out = new OutputLog(outFile);
        TreeTrunk treetrunk = new TreeTrunk(out, shadowMap);
        
        // The shadow categories for states and arrows are registered both in the category map and
        // in the shadow map that TreeTrunk was created with.
        Topology topo = Topology.STATE;
        Category cat = Category.getShadowCategory(topo);
        catmap.put(new Integer(cat.getIndex()), cat);
        shadowMap.put(topo, cat);
        
        topo = Topology.ARROW;
        cat = Category.getShadowCategory(topo);
        catmap.put(new Integer(cat.getIndex()), cat);
        shadowMap.put(topo, cat);
        
        Category c = new Category(0, "Foo", Topology.STATE, new ColorAlpha(Color.BLUE), 2);
        // The two %d keys and the %s key match the two ints and one string that are added to each
        // state's info buffer below.
        c.setInfoKeys("Foo: %d, Bar: %d, %s");
        catmap.put(new Integer(c.getIndex()), c);

        Category carr = new Category(1, "Msg", Topology.ARROW, new ColorAlpha(Color.RED), 3);
        catmap.put(new Integer(carr.getIndex()), carr);
            
        PrimitiveWithData p;
        
        Primitive parr;
        
        int thds = 16;
        for(int i = 1; i < 10; i++) {
            for(int j = 0; j < thds; j++) {
                p = new PrimitiveWithData(c);
                
                // Each state lies on timeline j and spans 0.5 time units, offset by 0.01 per
                // timeline. For i=1 and j=2, it runs from 2.02 to 2.52.
                p.setVertex(0, new Coord(1.0 + i + j * .01, j));
                p.setVertex(1, new Coord(1.5 + i + j * .01, j));
                
                // The category is resolved before the data is attached and the drawable is added
                // to the tree.
                p.resolveCategory(catmap);
                
                p.dataAddInt(i);
                p.dataAddInt(j);
                p.dataAddString("Test string");
                p.finishData();
                
                treetrunk.addDrawable(p);        

                parr = new Primitive(carr, 2);
                parr.setVertex(0, new Coord(1.1 + i + j * .01, j));
                // The arrow goes from timeline j to timeline j+1, wrapping around, so timeline 15
                // points to timeline 0. It lies inside the state's time span.
                parr.setVertex(1, new Coord(1.4 + i + j * .01, (j + 1) % thds));

                parr.resolveCategory(catmap);
                
                treetrunk.addDrawable(parr);
            }
        }

        // The trunk is flushed first, then the category map and line ID map are written, and only
        // then is the output closed.
        treetrunk.flushToFile();

        catmap.removeUnusedCategories();
        
        out.writeCategoryMap(catmap);
        
        lineIDs.add(treetrunk.getIdentityLineIDMap());
        out.writeLineIDMapList(lineIDs);
        
        out.close();
    }
}
