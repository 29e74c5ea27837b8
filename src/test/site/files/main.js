console.log("sample bundle");
