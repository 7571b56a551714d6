package prisato;

/**
 * The flow chart that an action is made in.
 */
public class FlowChartImpl {
}
