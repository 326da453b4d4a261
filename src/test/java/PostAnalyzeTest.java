/*
 * Runs PostAnalyze.main on temporary text files of reaction and species-concentration lines, then
 * checks the frame, graph, labels, vertex shapes, colours, menus and key handling it sets up. Each
 * test writes its input with file and starts the program with start, which captures console
 * output. It then reads state back through helpers that go from the static viewer PostAnalyze.vv
 * to its render context or enclosing frame. After each test every open frame is disposed, so the
 * next test starts a fresh one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives PostAnalyze.main on small output files, under a (virtual) display.
 ***/
@SuppressWarnings({"rawtypes", "unchecked"})
public class PostAnalyzeTest {

    // Two iteration blocks, each led by its own reaction lines and ended by a blank line; in the
    // second block species B and D are gone and reaction 1 loses its product D.
    private static final String TWO_ITERATIONS =
            "Reaction [0] : A.B>>C : 0.5\n" +
            "Reaction [1] : C>>A.D : 0.25\n" +
            "Iteration 1\n" +
            "Species:A, Concentration:0.75\n" +
            "Species:B, Concentration:0.5\n" +
            "Species:C, Concentration:0.25\n" +
            "Species:D, Concentration:0.125\n" +
            "\n" +
            "Reaction [0] : A.B>>C : 0.125\n" +
            "Reaction [1] : C>>A : 0.75\n" +
            "Iteration 2\n" +
            "Species:A, Concentration:0.25\n" +
            "Species:C, Concentration:1.0\n" +
            "\n";

    // JUnit creates a fresh folder for each test and deletes it, with every file written by file,
    // once the test ends.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void disposeFrames() { // never close them: the frame exits the JVM on close
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
    }

    // Sends System.out into a buffer while main runs and returns what was printed; the finally
    // puts the real stream back even when main throws, so later tests still print normally.
    private static String start(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            PostAnalyze.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    // Writes the content as UTF-8 to a new file in the temporary folder and returns its path,
    // ready to pass as the single argument.
    private String file(String content) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f.getPath();
    }

    private static JFrame frame() {
        // vv is static and moves to a new frame when another iteration is chosen, so this returns
        // whichever frame holds it at the time of the call.
        return (JFrame) SwingUtilities.getWindowAncestor(PostAnalyze.vv);
    }

    private static RenderContext context() {
        return PostAnalyze.vv.getRenderContext();
    }

    private static double width(String species) {
        // Vertex size is the width of the shape's bounds; in these inputs it is 20 times the
        // concentration, e.g. 0.75 gives 15.
        return ((Shape) context().getVertexShapeTransformer().transform(species)).getBounds2D().getWidth();
    }

    private static Color fill(String species) {
        return (Color) context().getVertexFillPaintTransformer().transform(species);
    }

    // Disposed frames are not visible, so this counts only frames a test has left showing.
    private static int visibleFrames() {
        int visible = 0;
        for (Frame f : Frame.getFrames()) {
            visible += f.isVisible() ? 1 : 0;
        }
        return visible;
    }

    @Test
    public void startShowsTheFirstIteration() throws Exception {
        start(file(TWO_ITERATIONS));
        assertEquals("PostAnalyzer [2 iterations]", frame().getTitle());
        assertTrue(frame().isVisible());
        Graph<String, String> g = PostAnalyze.vv.getGraphLayout().getGraph();
        // Reaction 0 (A.B>>C) yields edges A to C and B to C, reaction 1 (C>>A.D) yields C to A
        // and C to D; each edge id is the reaction index followed by source and target, as in 0AC.
        assertEquals(new HashSet<String>(Arrays.asList("A", "B", "C", "D")), new HashSet<String>(g.getVertices()));
        assertEquals(4, g.getEdgeCount());
        assertEquals("0AC", g.findEdge("A", "C"));
        assertEquals("0BC", g.findEdge("B", "C"));
        assertEquals("1CA", g.findEdge("C", "A"));
        assertEquals("1CD", g.findEdge("C", "D"));
        // An edge's label is the rate of the reaction it belongs to.
        assertEquals("0.5", context().getEdgeLabelTransformer().transform("0BC"));
        assertEquals("0.25", context().getEdgeLabelTransformer().transform("1CD"));
        assertEquals(15.0, width("A"), 1e-6);
        assertEquals(2.5, width("D"), 1e-6);
        // Alpha is the concentration times 255 with the fraction dropped: 0.75 gives 191.25, kept
        // as 191, and 0.125 gives 31.875, kept as 31.
        assertEquals(new Color(255, 0, 0, 191), fill("A"));
        assertEquals(new Color(255, 0, 0, 31), fill("D"));
    }

    @Test
    public void graphsMenuShowsTheChosenIteration() throws Exception {
        start(file(TWO_ITERATIONS));
        JFrame first = frame();
        JMenu graphs = first.getJMenuBar().getMenu(0);
        assertEquals("Graphs", graphs.getText());
        assertEquals("Iteration 2", graphs.getItem(1).getText());
        // Item 1 is the second iteration; choosing it disposes the first frame and shows vv in a
        // new one.
        graphs.getItem(1).doClick();
        assertFalse(first.isDisplayable());
        assertTrue(frame().isVisible());
        Graph<String, String> g = PostAnalyze.vv.getGraphLayout().getGraph();
        assertEquals(new HashSet<String>(Arrays.asList("A", "B", "C")), new HashSet<String>(g.getVertices()));
        // The same edge id 0AC now carries the rate from the second block.
        assertEquals("0.125", context().getEdgeLabelTransformer().transform("0AC"));
        assertEquals("0.75", context().getEdgeLabelTransformer().transform("1CA"));
        assertEquals(20.0, width("C"), 1e-6);
        // 0.25 times 255 is 63.75, kept as 63.
        assertEquals(new Color(255, 0, 0, 63), fill("A"));
        assertEquals("C", context().getVertexLabelTransformer().transform("C"));
    }

    @Test
    public void iterationsMayShareAReactionBlockAndNeedNoBlankLine() throws Exception {
        // Iteration 2 has no reaction lines of its own and reuses the block above it, and the file
        // ends without a newline.
        start(file("Reaction [0] : A>>B : 0.5\n" +
                "Iteration 1\n" +
                "Species:A, Concentration:0.5\n" +
                "Iteration 2\n" +
                "Species:A, Concentration:0.25\n" +
                "Reaction [0] : B>>A : 0.75\n" +
                "Iteration 3\n" +
                "Species:B, Concentration:1.0"));
        assertEquals("PostAnalyzer [3 iterations]", frame().getTitle());
        assertEquals(10.0, width("A"), 1e-6);
        frame().getJMenuBar().getMenu(0).getItem(1).doClick();
        // The second iteration's concentration 0.25 times 20 gives 5.
        assertEquals(5.0, width("A"), 1e-6);
        assertEquals("0.5", context().getEdgeLabelTransformer().transform("0AB"));
        frame().getJMenuBar().getMenu(0).getItem(2).doClick();
        assertEquals(20.0, width("B"), 1e-6);
        assertEquals("0.75", context().getEdgeLabelTransformer().transform("0BA"));
    }

    @Test
    public void toolsMenuTurnsLabelsOffAndOn() throws Exception {
        start(file(TWO_ITERATIONS));
        JMenu tools = frame().getJMenuBar().getMenu(1);
        assertEquals("Labels off", tools.getItem(1).getText());
        // Item 1 makes both label transformers return null; item 0 brings the species names and
        // rates back.
        tools.getItem(1).doClick();
        assertNull(context().getVertexLabelTransformer().transform("A"));
        assertNull(context().getEdgeLabelTransformer().transform("0AC"));
        assertEquals("Labels on", tools.getItem(0).getText());
        tools.getItem(0).doClick();
        assertEquals("A", context().getVertexLabelTransformer().transform("A"));
        assertEquals("0.5", context().getEdgeLabelTransformer().transform("0AC"));
    }

    @Test
    public void modeKeySwitchesTheGraphMouse() throws Exception {
        start(file(TWO_ITERATIONS));
        DefaultModalGraphMouse mouse = (DefaultModalGraphMouse) PostAnalyze.vv.getGraphMouse();
        // The graph mouse starts in editing mode; typing p on the viewer switches it to picking.
        assertArrayEquals(new Object[] {ModalGraphMouse.Mode.EDITING}, mouse.getSelectedObjects());
        PostAnalyze.vv.dispatchEvent(new KeyEvent(PostAnalyze.vv, KeyEvent.KEY_TYPED,
                System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'p'));
        assertArrayEquals(new Object[] {ModalGraphMouse.Mode.PICKING}, mouse.getSelectedObjects());
    }

    @Test
    public void wrongStartsOpenNoFrame() throws Exception {
        // No argument prints a usage message, a file with no reaction lines prints that no graphs
        // were found with its path, and a missing file leaves no frame showing.
        assertTrue(start().startsWith("Wronge usage of PostAnalyze!"));
        String noReactions = file("Iteration 1\nSpecies:A, Concentration:0.5\n\n");
        assertTrue(start(noReactions).startsWith("No graphs found in file '" + noReactions + "'"));
        start(new File(folder.getRoot(), "missing.txt").getPath());
        assertEquals(0, visibleFrames());
    }

    @Test
    public void firstRateAndConcentrationWinAndMissingValuesGiveNoShape() throws Exception {
        // Reaction index 0 and species A each appear twice, and species C has no concentration
        // line.
        start(file("Reaction [0] : A>>B : 0.5\n" +
                "Reaction [0] : A>>C : 0.75\n" +
                "Iteration 1\n" +
                "Species:A, Concentration:0.5\n" +
                "Species:A, Concentration:0.25\n" +
                "Species:B, Concentration:0.75\n" +
                "\n"));
        // Edge 0AC comes from the second line yet is labelled 0.5, the rate of the first line with
        // index 0.
        assertEquals("0.5", context().getEdgeLabelTransformer().transform("0AC"));
        // The first concentration of A, 0.5, gives 10, not the 5 that 0.25 would give.
        assertEquals(10.0, width("A"), 1e-6);
        // C has no concentration line, so its shape has zero width.
        assertEquals(0.0, width("C"), 1e-6);
    }
}
