import edu.uci.ics.jung.algorithms.layout.CircleLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.apache.commons.collections15.Transformer;

/**
 * Scans StochGraphLab output file for network graphs and their species concentration for displaying the
 * graph state of each iteration in colored mode.
 ***/
@SuppressWarnings({"deprecation", "rawtypes", "serial"})
public class PostAnalyze {

    private static final Float MaxSpeciesSize = new Float(20.0f);
    private static int currentGraph = 0; // this is a static param ugly but simple in this small program
    private static JFrame frame;
    private static Layout<String, String> layout;
    static VisualizationViewer<String, String> vv;
    private static Vector<Map<Integer, Double>> reactionRateTable; // Graph to Reaction to Reaction rate
    private static Vector<Map<String, Double>> speciesConcTable;   // Graph to Species to Concentration
    private static Vector<Graph<String, String>> graphs;
    private static Transformer<String, String> edgeLabeller = new Transformer<String, String>() {
        public String transform(String edge) {
            // Edge names start with the reaction index (see the addEdge call while parsing), so
            // the leading digits give it back, e.g. "3AB" gives 3.
            Integer reactionIndex = Integer.parseInt(edge.split("\\D+")[0]);
            Double rate = reactionRateTable.elementAt(currentGraph).get(reactionIndex);
            return rate == null ? "" : rate.toString();
        }
    };

    /**
     * Scans file for network graphs and species concentration
     *
     * @param filename name of the StochGraphLab output file to scan
     */
    private static void getGraphsFromFile(String filename) {
        File file = new File(filename);
        Scanner sc = null;
        try {
            sc = new Scanner(file);
            Graph<String, String> g = null;
            String line = "";
            while (sc.hasNextLine() || line.startsWith("Reaction") || line.startsWith("Iteration")) {
                // A header that ended the species lines of the last pass is parsed, not skipped.
                if (!line.startsWith("Reaction") && !line.startsWith("Iteration")) {
                    line = sc.nextLine();
                }
                if (line.startsWith("Reaction")) {
                    g = new DirectedSparseMultigraph<String, String>();
                    reactionRateTable.add(new HashMap<Integer, Double>());
                    // While parsing, currentGraph is the index of the newest Reaction block. The
                    // following Iteration block stores its concentrations at this same index.
                    currentGraph = reactionRateTable.size() - 1;
                    do { // parse reaction
                        // The index is the text between the first '[' and ']'. The rate is
                        // everything after the last ':'.
                        Integer reactionIndex = Integer.parseInt(line.substring(line.indexOf("[") + 1, line.indexOf("]")));
                        Double rate = Double.parseDouble(line.substring(line.lastIndexOf(":") + 1));
                        // If a reaction index repeats within a block, the first rate is kept and
                        // later ones are ignored.
                        if (!reactionRateTable.elementAt(currentGraph).containsKey(reactionIndex)) {
                            reactionRateTable.elementAt(currentGraph).put(reactionIndex, rate);
                        }

                        // Metabolites run from the first " : " up to the first '>'. Products run
                        // from just after the second '>' up to the next " : ". A reaction line
                        // must therefore contain two '>' characters.
                        int firstGt = line.indexOf(">");
                        int secondGt = line.indexOf(">", firstGt + 1);
                        String metabolitesString = line.substring(line.indexOf(" : ") + 3, firstGt);
                        String productsString = line.substring(secondGt + 1, line.indexOf(" : ", secondGt));
                        String[] metabolites = metabolitesString.split("\\.");
                        String[] products = productsString.split("\\.");

                        // Every metabolite is linked to every product, so 2 metabolites and 3
                        // products give 6 edges.
                        for (String meta : metabolites) {
                            if (!g.containsVertex(meta)) { // if vertex does not exist create it
                                g.addVertex(meta);
                            }
                            for (String prod : products) {
                                if (!g.containsVertex(prod)) { // if vertex does not exist create it
                                    g.addVertex(prod);
                                }
                                // The edge id combines the reaction index with both species, so
                                // different reactions between the same pair stay separate edges in
                                // the multigraph.
                                g.addEdge(reactionIndex.toString() + meta + prod, meta, prod);
                            }
                        }
                        line = sc.hasNextLine() ? sc.nextLine() : "";
                    } while (line.startsWith("Reaction"));
                } // end of parse reaction

                // The line that ended the reaction loop is checked here, so an Iteration header
                // that directly follows the reactions is not skipped.
                if (line.startsWith("Iteration")) {
                    speciesConcTable.add(new HashMap<String, Double>());
                    // A further Iteration after the same Reaction block gets the next index, at
                    // which the block's rates stand again.
                    if (g != null && reactionRateTable.size() < speciesConcTable.size()) {
                        reactionRateTable.add(reactionRateTable.lastElement());
                        currentGraph = reactionRateTable.size() - 1;
                    }
                    // Skips the Iteration header itself.
                    line = sc.nextLine();
                    do {
                        // A species line is split at ", ". The text after the first ':' on each
                        // side is taken, so "x:A, y:0.25" gives species A with concentration 0.25.
                        String species = line.split(", ")[0];
                        species = species.substring(species.indexOf(":") + 1).trim();
                        String concString = line.split(", ")[1];
                        concString = concString.substring(concString.indexOf(":") + 1);
                        Double conc = Double.parseDouble(concString);
                        // As with rates, the first concentration of a repeated species wins.
                        if (!speciesConcTable.elementAt(currentGraph).containsKey(species)) {
                            speciesConcTable.elementAt(currentGraph).put(species, conc);
                        }
                        line = sc.hasNextLine() ? sc.nextLine() : "";
                    } while (line.startsWith("Species"));
                    // Every Iteration after the same Reaction block adds the same graph object. An
                    // Iteration before any Reaction block has no graph, so there is none to show.
                    if (g != null) {
                        graphs.add(g);
                    }
                }
            } // end of scanning input file
            // g stays null only when no line started with "Reaction".
            if (g == null) {
                System.out.println("No graphs found in file '" + filename + "', check verbosity level when running StochGraphLab.");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (sc != null) {
                sc.close();
            }
        }
    }

    /**
     * Creates the frame and corresponding menu items that is displayed in PostAnalyze
     *
     * @return Frame that is displayed in PostAnalyze
     */
    private static JFrame getMainFrame() {
        frame = new JFrame("PostAnalyzer ["+graphs.size()+" iterations]");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(vv);
        JMenuBar menuBar = new JMenuBar();
        JMenu gmenu = new JMenu("Graphs"); // create graph menu
        for (int gindex = 0; gindex < graphs.size(); gindex++) { // create menu items for each action in Graphs
            JMenuItem gitem = new JMenuItem("Iteration " + (gindex + 1));
            gitem.addActionListener(new ActionListener() { // show clicked plot
                public void actionPerformed(ActionEvent e) {
                    JMenuItem menu = (JMenuItem) e.getSource();
                    // The index is read back from the item text, so "Iteration 3" selects graph 2.
                    // The menu text must keep this form.
                    Integer iter = Integer.parseInt(menu.getText().substring(menu.getText().indexOf(" ") + 1));
                    currentGraph = iter - 1;

                    // vv is replaced, so the whole frame is rebuilt around the new viewer. Labels
                    // are on again afterwards because prepareFrame sets them.
                    frame.dispose();
                    layout = new CircleLayout<String, String>(graphs.elementAt(currentGraph));
                    vv = new VisualizationViewer<String, String>(layout);
                    prepareFrame();
                    getMainFrame();
                    frame.setVisible(true);
                }
            });
            gmenu.add(gitem);
        }
        menuBar.add(gmenu);
        JMenu tools = new JMenu("Tools");
        JMenuItem titem = new JMenuItem("Labels on"); // show labels menu item
        titem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                vv.getRenderContext().setVertexLabelTransformer(new ToStringLabeller());
                vv.getRenderContext().setEdgeLabelTransformer(edgeLabeller);
                vv.repaint();
            }
        });
        tools.add(titem);
        JMenuItem titem2 = new JMenuItem("Labels off"); // hide labels menu item
        titem2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                vv.getRenderContext().setVertexLabelTransformer(new Transformer<String, String>() {
                    public String transform(String vertex) {
                        // Returning null draws no label.
                        return null;
                    }
                });
                vv.getRenderContext().setEdgeLabelTransformer(new Transformer<String, String>() {
                    public String transform(String edge) {
                        return null;
                    }
                });
                vv.repaint();
            }
        });
        tools.add(titem2);
        menuBar.add(tools);
        frame.setJMenuBar(menuBar);
        frame.pack();
        return frame;
    }

    /**
     * Loads the specified file and creates the main frame for the interactive graphical
     * analyzes that this tool is offering.
     *
     * @param args Exactly one argument: the filename of the plain text output
     *             of StochgraphLab for the key <verbosity> >= 3 (has to be at least three).
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("Wronge usage of PostAnalyze! " +
                    "Output filename of StochGraphLab (verbosity >= 3) is required.");
            return;
        }
        graphs = new Vector<Graph<String, String>>();
        reactionRateTable = new Vector<Map<Integer, Double>>();
        speciesConcTable = new Vector<Map<String, Double>>();
        String filename = args[0];

        getGraphsFromFile(filename);
        // No window is opened when the file held no complete iteration.
        if (graphs.isEmpty()) { // nothing to display
            return;
        }
        // Parsing left currentGraph at the last block, so the first iteration is shown at start.
        currentGraph = 0;
        layout = new CircleLayout<String, String>(graphs.elementAt(currentGraph));
        vv = new VisualizationViewer<String, String>(layout);
        prepareFrame();
        getMainFrame(); // getMainFrame() has to be called once
        //Set the main frame visible
        frame.setVisible(true);
    }

    /**
     * Sets the visualization style of vertexes, which are different species in
     * the given network graph. The vertexes are colored and sized due to the species concentration.
     */
    private static void prepareFrame() {
        // transformer for vertex coloring of graphs due to species concentration
        Transformer<String, Paint> vertexPaint = new Transformer<String, Paint>() {
            public Paint transform(String species) {
                Double conc = speciesConcTable.elementAt(currentGraph).get(species);
                if (conc == null) {
                    conc = 0.0;
                }
                // Alpha is 255 * conc, e.g. 0.5 gives 127. Color rejects alpha outside 0..255, so
                // concentrations must lie in [0, 1].
                return new Color(Color.RED.getRed(), Color.RED.getGreen(), Color.RED.getBlue(),
                        (int) (255 * conc));
            }
        };
        // shape transformer for vertex size in graphs due to species concentration
        Transformer<String, Shape> vertexShape = new Transformer<String, Shape>() {
            public Shape transform(String species) {
                Double conc = speciesConcTable.elementAt(currentGraph).get(species);
                // The diameter is 20 * conc, e.g. 0.5 gives a 10-pixel circle. A species without a
                // value gets a zero-size shape.
                Float diameter = conc != null ? MaxSpeciesSize * conc.floatValue() : 0.0f;
                // The -diameter/2 offsets center the circle on the vertex position.
                return new Ellipse2D.Float(diameter / -2, diameter / -2, diameter, diameter);
            }
        };
        // setup graph visualization render context
        vv.getRenderContext().setVertexFillPaintTransformer(vertexPaint);
        vv.getRenderContext().setVertexShapeTransformer(vertexShape);
        vv.getRenderContext().setVertexLabelTransformer(new ToStringLabeller());
        vv.getRenderContext().setEdgeLabelTransformer(edgeLabeller);
        // let the mouse interact with the displayed graph, mode switchable by key
        DefaultModalGraphMouse<String, String> gm = new DefaultModalGraphMouse<String, String>();
        gm.setMode(ModalGraphMouse.Mode.EDITING); // with editing mode
        vv.setGraphMouse(gm);
        // Lets the mode of the graph mouse be switched by key.
        vv.addKeyListener(gm.getModeKeyListener());
    }
}
