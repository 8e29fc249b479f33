<?xml version="1.0" encoding="UTF-8"?>
<!-- Page layout of the PDF export of alerts and cases (ExportPDFService, ExportFOPService): A4 pages with
     a header and a footer region. The export replaces the line holding the content placeholder with a copy
     of the page sequence it generated (CaseExportSkeleton.xml filled in, or the output of a template). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:param name="font_family" select="'Times'"/>
  <xsl:template match="/">
    <fo:root font-family="{$font_family}">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-height="29.7cm" page-width="21cm"
            margin-top="1cm" margin-bottom="1cm" margin-left="1.5cm" margin-right="1.5cm">
          <fo:region-body margin-top="1.2cm" margin-bottom="1.5cm"/>
          <fo:region-before extent="1cm"/>
          <fo:region-after extent="1.2cm"/>
        </fo:simple-page-master>
      </fo:layout-master-set>
REPORT_CONTENT_PLACEHOLDER_STRING
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
