/*
 * Parses a Java source file with JavaParser and returns the declared class and interface names,
 * each prefixed with the file's package. A missing file or unparsable source gives an empty list
 * rather than an exception.
 */
package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ClassExtractor {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(ClassExtractor.class);

    public static ArrayList<String> extract(String filePath) {
        try {
            FileInputStream inputStream = new FileInputStream(new File(filePath));
            // getResult is empty when parsing fails, and that leads to the empty-list return
            // below.
            CompilationUnit compilationUnit = new JavaParser().parse(inputStream).getResult().orElse(null);
            // Source that could not be parsed yields no class names
            if (compilationUnit == null) {
                return new ArrayList<>();
            }

            Optional<PackageDeclaration> packageDeclaration = compilationUnit.getPackageDeclaration();
            // The trailing dot is added here so that a file without a package declaration yields
            // bare names, such as "Foo" instead of ".Foo".
            String packageName = packageDeclaration.map(pd -> pd.getNameAsString() + ".").orElse("");

            // List to store class names
            ArrayList<String> classNames = new ArrayList<>();

            // Visit each class declaration
            compilationUnit.accept(new ClassVisitor(packageName), classNames);

            return classNames;

        } catch (FileNotFoundException e) {
            logger.error("Unable to extract file names: " + com.browserstack.utils.UtilityMethods.getStackTraceAsString(e));
            // A missing file is logged and gives an empty list, so callers never receive null.
            return new ArrayList<>();
        }
    }

    private static class ClassVisitor extends VoidVisitorAdapter<List<String>> {

        private final String packageName;

        public ClassVisitor(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void visit(ClassOrInterfaceDeclaration cid, List<String> collector) {
            // Children are visited before the name is added, so nested types come first and carry
            // only the package prefix, not the outer class. For example, package com.example with
            // class Foo containing Bar gives ["com.example.Bar", "com.example.Foo"].
            super.visit(cid, collector);
            collector.add(packageName + cid.getNameAsString());
        }
    }
}
