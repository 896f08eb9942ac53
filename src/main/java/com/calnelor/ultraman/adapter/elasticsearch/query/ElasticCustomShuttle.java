/*
 * Checks a Calcite plan for joins before it is handed to Elasticsearch. Only visit(RelNode) goes
 * down into inputs: it pushes the type name of each Join it meets onto joinStack and then visits
 * every input, while the typed overloads for logical nodes return null without going further. When
 * a table scan is reached with more than joinUpperLimit join names stacked, and one of them is
 * "OqsengineJoin", validation fails with an exception. Callers read getJoinsCounter after the
 * walk, so one instance serves one plan.
 */
package com.calnelor.ultraman.adapter.elasticsearch.query;

import com.calnelor.ultraman.adapter.elasticsearch.query.exception.ElasticSqlValidatorException;

import java.util.Stack;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalCalc;
import org.apache.calcite.rel.logical.LogicalCorrelate;
import org.apache.calcite.rel.logical.LogicalExchange;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalIntersect;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalMatch;
import org.apache.calcite.rel.logical.LogicalMinus;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalTableModify;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticCustomShuttle implements RelShuttle {
    private static final Logger log = LoggerFactory.getLogger(ElasticCustomShuttle.class);

    private boolean joinQuery = false;

    /**
     * Compared with the stack size using >, so a scan fails only once three or more join names are
     * stacked.
     */
    private int joinUpperLimit = 2;

    /**
     * Entries are never popped, so the size counts every join visited so far in the walk, not only
     * the joins above the current scan.
     */
    private Stack<String> joinStack = new Stack<>();

    @Override
    public RelNode visit(@NotNull TableScan scan) {
        // Both conditions must hold, because the size alone also counts joins of other type names.
        if (currentStackHas("OqsengineJoin") && joinStack.size() > joinUpperLimit) {
            log.error("elasticsearch is not supported More than three join queries.");
            throw new ElasticSqlValidatorException("elasticsearch is not supported More than three join queries,please\n" +
                    "Modify the SQL or Select other the query engine");
        } else{
            return scan;
        }

    }

    @Override
    public RelNode visit(TableFunctionScan scan) {
        return null;
    }

    @Override
    public RelNode visit(LogicalValues values) {
        return null;
    }

    @Override
    public RelNode visit(LogicalFilter filter) {
        return null;
    }

    @Override
    public RelNode visit(LogicalCalc calc) {
        return null;
    }

    @Override
    public RelNode visit(LogicalProject project) {
        return null;
    }

    @Override
    public RelNode visit(LogicalJoin join) {
        return null;
    }

    @Override
    public RelNode visit(LogicalCorrelate correlate) {
        return null;
    }

    @Override
    public RelNode visit(LogicalUnion union) {
        return null;
    }

    @Override
    public RelNode visit(LogicalIntersect intersect) {
        return null;
    }

    @Override
    public RelNode visit(LogicalMinus minus) {
        return null;
    }

    @Override
    public RelNode visit(LogicalAggregate aggregate) {
        return null;
    }

    @Override
    public RelNode visit(LogicalMatch match) {
        return null;
    }

    @Override
    public RelNode visit(LogicalSort sort) {
        return null;
    }

    @Override
    public RelNode visit(LogicalExchange exchange) {
        return null;
    }

    @Override
    public RelNode visit(LogicalTableModify modify) {
        return null;
    }

    /**
     * Stack.search gives a 1-based distance from the top, or -1 when the name is absent, so any
     * positive value means the name was pushed at least once.
     */
    private boolean currentStackHas(String term){
        int termSearch = joinStack.search(term);
        if(termSearch > 0){
            return true;
        }else {
            return false;
        }
    }

    @Override
    public RelNode visit(RelNode other) {
        if(other instanceof Join){
            joinStack.push(other.getRelTypeName());
        }
        // Inputs are visited only for their effect on joinStack; their results are dropped and
        // null is returned, so this walk never rebuilds the tree.
        other.getInputs().forEach(x -> x.accept(this));
        return null;
    }

    /**
     * True as soon as any Join was seen, whatever its name; it tests for presence and does not
     * count.
     */
    public boolean getJoinsCounter(){
        return joinStack.size() >= 1;
    }
}
